/*
 * Downloads one or more items to saved files, each with its own progress notification.
 * downloadWithDialog reads the first item's "WxH" sizes and shows a dialog for choosing a size or
 * the original. On confirm, downloadItems walks every item: it picks the url and size, and builds
 * a notification with the thumbnail as its big picture. It then finishes at once if the file
 * already exists, or else starts a DownloadFileFromURL task. The task reports to a
 * HandlerFullImage through a messenger; the handler updates the notification, shows alerts and, at
 * the end, makes the notification open the file.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.dialogs.DialogBox;
import com.braneno.goodfonandroid.handler.MessageDispetcher;
import com.braneno.goodfonandroid.handler.StrongMessenger;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.MyMediaConnectorClient;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public final class DownloadInNotification {
	
	/**
	 * Splits a sizes string such as "1920x1080" into "1920" and "1080".
	 */
	private static final Pattern SIZES_SEPARATOR = Pattern.compile("x");
	
	/** The id of the next download's notification. */
	private static int notificationCount;
	
	/**
	 * Items to download; only the first one's sizes fill the dialog.
	 */
	final List<ItemInfo> items = new ArrayList<ItemInfo>();
	
	private final WeakReference<Activity> contextRef;
	
	/**
	 * Receives download events through a dispatcher and mirrors them in one notification. It holds
	 * the activity weakly, so alerts are skipped once the activity is gone.
	 */
	private static final class HandlerFullImage extends Handler implements DownloadingHandling {
		
		private final NotificationCompat.Builder build;
		
		private final String fname;
		
		private final Integer notificationId;
		
		private final NotificationManager notManager;
		
		private final MessageDispetcher mDispetcher;
		
		private final SitesManager.Site site;
		
		private final WeakReference<Activity> activityRef;
		
		private String len = "100"; // default size is 100 KiB
		
		/**
		 * Progress maximum in the same unit as the reported progress; len holds it shifted right
		 * by 10 as text, and both are replaced by sendStartDownloading.
		 */
		private Integer leni = 100;
		
		public HandlerFullImage(final Activity context, final NotificationCompat.Builder build, final String fname, final Integer notificationId, final NotificationManager notManager, final SitesManager.Site site) {
			this.build = build;
			this.fname = fname;
			this.notificationId = notificationId;
			this.notManager = notManager;
			this.mDispetcher = new MessageDispetcher(this);
			this.site = site;
			this.activityRef = new WeakReference<Activity>(context);
		}
		
		@Override
		public final void handleMessage(final Message msg) {
			// Routes the message to the DownloadingHandling callbacks below.
			mDispetcher.dispetch(msg);
			super.handleMessage(msg);
		}

		@Override
        public final void sendCustomAlert() {
			final Activity activity = activityRef.get();
			if (activity==null) {
				// With the activity gone no alert can be shown, so the notification is removed
				// instead.
				notManager.cancel(notificationId);
				Utils.log();
			}
			else {
	    		// Chooses the alert text by site; a site not listed here shows no alert.
	    		switch (site) {
	    			case goodfon:
	    				Utils.alert(activity, R.string.alert_sorry);
	    				break;
	    			case wallbase:
	    				Utils.alert(activity, R.string.could_not_load_image_wallbase);
	    				break;
	    			case deviantart:
	    				Utils.alert(activity, R.string.could_not_load_image_);
	    				break;
	    		}
			}
        }

        @Override
        public final void sendError() {
        	notManager.cancel(notificationId);
        }

        @Override
        public final void sendFinish() {
        	final File file = new File(fname);
        	// A missing file at the end counts as a failure and cancels the notification.
        	if (!file.exists()) {
            	sendError();
        	}
        	else {
        		final Activity activity = activityRef.get();
        		if (activity==null) {
        			Utils.log();
        		}
        		else {
	        		// notification
	        		Utils.alert(activity, activity.getString(R.string.fia_saved) + fname);
	        		final Intent intentOpen = new Intent(); 
	    		    intentOpen.setAction(Intent.ACTION_VIEW); 
	    		    intentOpen.setDataAndType(Uri.parse("file://" + fname), "image/*"); 
	    		    final PendingIntent intent = PendingIntent.getActivity(activity, 0, intentOpen, 0);
	    		    // Turns the progress notification into a finished one: no bar, not ongoing,
	    		    // alerting once and dismissed on tap.
	    		    build.setProgress(0, 0, false).setOngoing(false).setOnlyAlertOnce(true).setAutoCancel(true).setContentText(fname).
	    		    	setTicker(activity.getString(R.string.fia_finished)).setWhen(Calendar.getInstance().getTimeInMillis()).
	    		    	setContentIntent(intent);
	    		    new MyMediaConnectorClient(activity, fname);
	    		    notManager.notify(notificationId, build.build());
        		}
        	}
        }

        @Override
        public final void sendStartDownloading(final int len) {
        	leni = len;
        	// For example, a length of 2097152 gives leni 2097152 and len "2048".
        	this.len = Integer.toString(leni>>10);
    	    build.setProgress(len, 0, false).setContentText("0 / " + this.len + " KB");
    	    notManager.notify(notificationId, build.build());
        }

        @Override
        public final void sendProgress(final int progress) {
    	    // For example, progress 1048576 with leni 2097152 shows "1024 KB / 2048 KB" and a
    	    // half-full bar.
    	    build.setContentText(Integer.toString(progress>>10) + " KB / " + len + " KB").setProgress(leni, progress, false);
    	    notManager.notify(notificationId, build.build());
        }

        @Override
        public final void sendConnecting() {
        	// none
        }	
	}
	
	/**
	 * Downloads the url in params[0] into the file on a background thread, reporting through the
	 * messenger.
	 */
	private static final class DownloadFileFromURL extends AsyncTask<String, String, String> {
		
		private final File file;
		
		private final StrongMessenger messenger;
		
		private final ItemInfo item;

		public DownloadFileFromURL(final File file, final Handler h, final ItemInfo item) {
			this.file = file;
			this.messenger = new StrongMessenger(h);
			this.item = item;
		}

		// from thread pool
		@Override
		protected final String doInBackground(final String... params) {
			Thread.currentThread().setName(DownloadFileFromURL.this.getClass().getSimpleName());
			// The copy into the file cache happens only when the download of the original reports success.
			if (NetworkUtils.downloadFromUrlMessenger(params[0], messenger, item, file) && params[0].equals(item.url_original)) {
				// copy to the file cache
				FileCache.getInstance().copyToFileCache(file, item, ItemLoadState.original_size);
			}
			return null;
		}

		@Override
		protected final void onPostExecute(String result) {
			// Sent whether or not the download succeeded.
			messenger.sendFinish();
		}
	}

	public DownloadInNotification(final ItemInfo bmi, final Activity context) {
		this.contextRef = new WeakReference<Activity>(context);
		items.add(bmi);
	}
	
	public DownloadInNotification(final List<ItemInfo> selectedItems, final Activity context) {
		this.contextRef = new WeakReference<Activity>(context);
		items.addAll(selectedItems);
	}
	
	public final void downloadWithDialog() {
		// Width and height stay 0 when the item has no sizes or they fail to parse; on "1920xabc"
		// x becomes 1920 and y stays 0.
		int x = 0;
		int y = 0;
		if (items.isEmpty()) {
			Utils.log();
		}
		else {
			final ItemInfo bmi = items.get(0);
			if (bmi.sizes!=null) {
				final String[] sizes = SIZES_SEPARATOR.split(bmi.sizes);
				try {
					x = Integer.valueOf(sizes[0]);
					y = Integer.valueOf(sizes[1]);
				}
				catch(NumberFormatException ex) {
					// keep the sizes parsed so far
				}
			}
			final Activity activity = contextRef.get();
			if (activity==null) {
				Utils.log();
			}
			else {
				// Without an SD card nothing can be saved, so only an alert is shown.
				if (FileCache.getInstance().haveNoSDCard()) {
					Utils.alert(activity, R.string.insert_sdcard);
				}
				else {
					final DialogBox box = new DialogBox(activity.getLayoutInflater(), x, y);
					final AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.photo).setTitle(R.string.downd).setMessage(R.string.downc).
						setPositiveButton(R.string.downbd, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Runs when the positive button is pressed, with the size and
								// original choice read from the dialog's view.
								downloadItems(box.getSelectedSizes(), activity, box.isOriginalSelected());
							}
						}).
						setNegativeButton(R.string.downbc, null).
						setView(box.getViewLayout()).
						create();
					dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
					dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					dialog.show();
				}
			}
		}
	}

	/**
	 * Downloads every item in a notification, either in its original size or in the
	 * size closest to the selected one.
	 */
	private void downloadItems(final String selectedSizes, final Activity activity, final boolean original) {
		for (ItemInfo info : items) {
			// Empties the memory cache before each item's thumbnail is decoded for its
			// notification.
			MemoryCache.getInstance().evictAll();
			Utils.gc();
			final String sizes;
			final String urlOriginal;
			if (original) {
				urlOriginal = info.url_original;
				sizes = info.sizes;
			}
			else {
				sizes = SitesManager.getPossibleSizes(info, selectedSizes);
				urlOriginal = SitesManager.getUrlForSizes(info, sizes);
			}
			// The file name depends on the chosen size, so the existence check below is made per
			// item and per size.
			final File savedFile = FileCache.getInstance().getSavedFile(SitesManager.getFileNameForSize(info, sizes));
			final NotificationCompat.Builder build = new NotificationCompat.Builder(activity).
				setContentTitle(sizes).
				setContentText(savedFile.getAbsolutePath()).
				setTicker(activity.getString(R.string.fia_down)).
				setSmallIcon(R.drawable.ic_launcher).
				setProgress(100, 0, true).
				setOngoing(false).
				setAutoCancel(true).
				setOnlyAlertOnce(true).
				setContentIntent(PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT)).
				setWhen(Calendar.getInstance().getTimeInMillis());
			final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(build);
			// A missing or unreadable thumbnail only loses the big picture; the notification is
			// still posted.
			try {
				style.bigPicture(FileCache.getInstance().getBitmapFromFile(info, ItemLoadState.small_thumb));
			}
			catch (Exception ex) {
				Utils.log();
			}
			final Notification notification = style.build();
			final NotificationManager notManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			// Each item gets its own id, so the downloads of several items keep their notifications.
			final int notificationId = notificationCount++;
			final SitesManager.Site site = SitesManager.getSite(info);
			DataBaseSqlite.getInstance().changeItem(info, 666);
			// An existing file skips the network: the handler's sendFinish is called directly to
			// show the finished notification.
			if (savedFile.exists()) {
				// already downloaded
				Utils.alert(activity, activity.getString(R.string.fia_saved) + " " + savedFile.getAbsolutePath());
				new HandlerFullImage(activity, build, savedFile.getAbsolutePath(), notificationId, notManager, site).sendFinish();
				continue;
			}
			// Posts the indeterminate notification first; the handler later updates it under the
			// same id.
			notManager.notify(notificationId, notification);
			new DownloadFileFromURL(savedFile, new HandlerFullImage(activity, build, savedFile.getAbsolutePath(), notificationId, notManager, site), info).execute(urlOriginal);
		}
	}
}
