/*
 * Base for per-site upload forms. createUploader picks the wallbase or goodfon subclass, and the
 * subclass supplies the form view, the readiness check, the site and a ParcelableRunnable that
 * performs the upload. showDialog wraps that view in a non-cancelable AlertDialog. Its Upload
 * button either warns that the form is incomplete or starts ServiceUploader with the file, site
 * and runnable as intent extras. Any dismissal finishes the hosting activity.
 */
package com.braneno.goodfonandroid.sites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.handler.HandlerUpload;
import com.braneno.goodfonandroid.handler.StrongMessenger;
import com.braneno.goodfonandroid.services.ServiceUploader;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.sites.goodfon.UploaderGoodfon;
import com.braneno.goodfonandroid.sites.wallbase.UploaderWallbase;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

/**
 * после вызова конструктора желательно сразу вызвать showDialog
 */
public abstract class Uploader {
	
	/**
	 * Created in the constructor and configured only in showDialog.
	 */
	private final AlertDialog.Builder dialogBuilder;
	private final Activity activity;
	protected final File file;
	/**
	 * Defined by each subclass; showDialog does not call it, so callers decide when to check the
	 * file.
	 */
	public abstract boolean isFileValid();
	
	/**
	 * Returns {width, height} taken from the options that BitmapUtils fills for the file.
	 */
	protected static int[] getSizes(final File file) {
		final BitmapFactory.Options sizes = BitmapUtils.getBitmapSizes(file);
		return new int[] {sizes.outWidth, sizes.outHeight};
	}
	
	/**
	 * Unlike SitesManager, badfon is not mapped to goodfon here: only wallbase and goodfon have
	 * uploaders, and any other site throws.
	 */
	public static Uploader createUploader(final Activity context, final File file, final Site site) {
		final Uploader result;
		switch (site) {
		case wallbase:
			result = new UploaderWallbase(context, file);
			break;
		case goodfon:
			result = new UploaderGoodfon(context, file);
			break;
		default:
			throw new IllegalArgumentException("Uploader not realized for " + site);
		}
		return result;
	}
	
	protected Uploader(final File file, final Activity context) {
		this.file = file;
		this.activity = context;
		this.dialogBuilder = new AlertDialog.Builder(context);
	}

	public final void showDialog() {
		final AlertDialog mDialog;
		dialogBuilder.setTitle(activity.getString(R.string.upload_image_to) + this.getSite().toString())
				.setView(getView())
				.setCancelable(false)
				.setIcon(SitesManager.getIconForSite(this.getSite()))
				.setNegativeButton(activity.getString(R.string.cancel), null)
				.setPositiveButton(activity.getString(R.string.upload), new DialogInterface.OnClickListener() {
				     // Placeholder only; the listener set in onShow replaces this button's click
				     // handling.
				     public void onClick(DialogInterface dialog, int whichButton) {
				     }
				});
		mDialog = dialogBuilder.create();
		// Cancel and a successful service start both end here, so either one finishes the host
		// activity.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
		mDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// replace the default handler so the dialog stays open while the form is incomplete
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (Uploader.this.isNotReady()) {
							Utils.alert(activity, activity.getString(R.string.please_fill_this_form));
						} else {
							// File and the Site enum are Serializable and the runnable is
							// Parcelable, which lets all three travel as extras.
							final Intent intent = new Intent(activity, ServiceUploader.class);
							intent.putExtra("file", Uploader.this.file);
							intent.putExtra("site", Uploader.this.getSite());
							intent.putExtra("uploader", Uploader.this.getUploaderRunnable());
							// startService returns null when the service cannot be found; the
							// dialog then stays open and only a debug line is logged.
							boolean isServiceStarted = (activity.startService(intent) != null);
							if (isServiceStarted) {
								dialog.dismiss();
							} else {
								Utils.logDebugStatic("Cant start ServiceUploader");
							}
						}	
					}
				});
			}
		});
		mDialog.show();
	}
	
	/**
	 * True while required form input is missing; this blocks the upload and shows an alert.
	 */
	protected abstract boolean isNotReady();
	
	protected abstract View getView();
	protected abstract Site getSite();
	protected abstract ParcelableRunnable getUploaderRunnable();
	
	/**
	 * The upload job sent to ServiceUploader inside the intent. Within this class, messenger is
	 * assigned only by setHandler, which wraps the given handler in a StrongMessenger.
	 */
	public static abstract class ParcelableRunnable implements Parcelable, Runnable {
		protected StrongMessenger messenger;
		@Override
		public int describeContents() {
			// Zero declares that the parcel holds no file descriptors.
			return 0;
		}
		public final void setHandler(final HandlerUpload handler) {
			this.messenger = new StrongMessenger(handler);
		}
	}
}
