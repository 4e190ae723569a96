/*
 * Shows one upload as a notification, driven by messages on the main looper. Each message goes
 * through MessageDispetcher, which calls back one of the DownloadingHandling methods below, so
 * every notification update runs on the main thread. The one builder is changed in place and
 * posted again under the same id, so each step replaces the notification before it. The failed
 * flag, set by an error or an alert, keeps a later finish from turning the notification into a
 * success.
 */
package com.braneno.goodfonandroid.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

/**
 * Shows an upload in a notification on the main looper: its progress, then its end. An error or a
 * site alert marks the upload failed, and a later finish leaves that shown.
 */
public final class HandlerUpload extends Handler implements DownloadingHandling {
	private final Context context;
	private final NotificationManager notManager;
	private final NotificationCompat.Builder build;
	private final MessageDispetcher dispetcher;
	private final int notificationId;
	private int max = 100;
	private boolean failed;

	public HandlerUpload(final Context context) {
		super(Looper.getMainLooper());
		this.context = context.getApplicationContext();
		this.notManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.dispetcher = new MessageDispetcher(this);
		// Picks an id from 100 to 199 for this upload's notification, so uploads from separate
		// handler instances usually get separate notifications.
		this.notificationId = (int) (Math.random() * 100.0) + 100;
		this.build = new NotificationCompat.Builder(this.context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(this.context.getString(R.string.upload))
				.setTicker(this.context.getString(R.string.upload))
				.setOnlyAlertOnce(true);
	}

	@Override
	public void handleMessage(final Message msg) {
		dispetcher.dispetch(msg);
		super.handleMessage(msg);
	}

	private void show() {
		notManager.notify(notificationId, build.build());
	}

	@Override
	public void sendConnecting() {
		// An indeterminate bar while connecting; ongoing keeps the user from swiping it away until
		// an end state clears that flag.
		build.setOngoing(true).setProgress(0, 0, true).setContentText(context.getString(R.string.upload_connecting));
		show();
	}

	@Override
	public void sendCustomAlert() {
		sendError();
	}

	@Override
	public void sendError() {
		// Set before updating the notification, so that sendFinish, which usually follows, leaves
		// the failure text in place.
		failed = true;
		build.setOngoing(false).setAutoCancel(true).setProgress(0, 0, false)
				.setContentText(context.getString(R.string.upload_failed));
		show();
	}

	@Override
	public void sendFinish() {
		if (!failed) {
			build.setOngoing(false).setAutoCancel(true).setProgress(0, 0, false)
					.setContentText(context.getString(R.string.upload_finished));
			show();
		}
	}

	/**
	 * progress in bytes of the size given to sendStartDownloading.
	 */
	@Override
	public void sendProgress(final int progress) {
		// Shifting right by 10 turns bytes into whole kilobytes: 70000 of 200000 bytes reads "68 /
		// 195 KB".
		build.setProgress(max, progress, false).setContentText((progress >> 10) + " / " + (max >> 10) + " KB");
		show();
	}

	@Override
	public void sendStartDownloading(final int size) {
		// A size of zero or less, such as an unknown length given as -1, falls back to a scale of
		// 100.
		max = size > 0 ? size : 100;
		sendProgress(0);
	}
}
