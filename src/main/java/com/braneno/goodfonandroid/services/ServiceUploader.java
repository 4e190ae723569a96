package com.braneno.goodfonandroid.services;

import android.app.IntentService;
import android.content.Intent;

import com.braneno.goodfonandroid.handler.HandlerUpload;
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * Runs an upload that Uploader's dialog hands over in the "uploader" extra, on the service's worker
 * thread, its progress and end shown in a notification by HandlerUpload.
 */
public class ServiceUploader extends IntentService {
	private static final String SERVICE_NAME = ServiceUploader.class.getSimpleName();

	public ServiceUploader() {
		super(SERVICE_NAME);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Uploader.ParcelableRunnable uploader = intent == null ? null
				: (Uploader.ParcelableRunnable) intent.getParcelableExtra("uploader");
		if (uploader == null) {
			Utils.log("ServiceUploader started without an uploader");
			return;
		}
		uploader.setHandler(new HandlerUpload(this));
		uploader.run();
	}
}
