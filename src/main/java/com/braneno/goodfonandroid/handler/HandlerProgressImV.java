/*
 * Drives one progress bar for the download of a single url, and shows a site-specific alert when
 * sendCustomAlert is called. Incoming messages are passed to a MessageDispetcher built around this
 * handler, and the DownloadingHandling methods update the bar. The bar is matched by its tag: any
 * update for a url that differs from the tag hides the bar, since it now tracks another download.
 */
package com.braneno.goodfonandroid.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public final class HandlerProgressImV extends Handler implements DownloadingHandling{
	/**
	 * Chooses which alert text sendCustomAlert shows.
	 */
	private final SitesManager.Site site;
	private final String url;
	private final MessageDispetcher md;
	private final WeakReference<ProgressBar> pgb;
    private final WeakReference<Activity> activityRef;

    public HandlerProgressImV(WeakReference<Activity> aref, WeakReference<ProgressBar> ppb, String url_, SitesManager.Site site_) {
		pgb = ppb;
		md = new MessageDispetcher(this);
		url = url_;
		site = site_;
        activityRef = aref;
	}

	@Override
	public final void handleMessage(final Message msg) {
		md.dispetch(msg);
		super.handleMessage(msg);
	}

	@Override
	public final void sendConnecting(){ 
		ProgressBar ppb = pgb .get();
		if (ppb != null) {
			// The tag holds the url the bar currently tracks; a mismatch means the bar belongs to
			// another url, so this download hides it instead of drawing over it.
			if (url.equals(ppb.getTag())) {
				ppb.setVisibility(View.VISIBLE);
				ppb.setProgress(0);
			} else {
				ppb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void sendCustomAlert() {
        Activity activity = activityRef.get();
        if (activity == null) {
            Utils.log();
        } else {
            // Only deviantart, goodfon and wallbase have alert texts; any other site shows
            // nothing.
            switch (site) {
                case deviantart:
                    Utils.alert(activity, R.string.could_not_load_image_);
                    break;
                case goodfon:
                    Utils.alert(activity, R.string.alert_sorry);
                    break;
                case wallbase:
                    Utils.alert(activity, R.string.could_not_load_image_wallbase);
                    break;
                default:
                    break;
            }
        }
    }

	@Override
	public final void sendError() {
		// Errors are only logged; the bar is left as it was.
		Utils.log();
	}

	@Override
	public final void sendFinish() {
		ProgressBar ppb = pgb .get();
		// Hides the bar only while it still tracks this url, so an older download finishing does
		// not hide a newer one's progress.
		if (ppb != null && url.equals(ppb.getTag())) {
			ppb.setVisibility(View.GONE);
		}
	}

	@Override
	public final void sendProgress(int progress_) {
		ProgressBar ppb = pgb .get();
		if (ppb != null) {
			if (url.equals(ppb.getTag())) {
				ppb.setVisibility(View.VISIBLE);
				ppb.setProgress(progress_);
			} else {
				ppb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void sendStartDownloading(int size_) {
		ProgressBar ppb = pgb .get();
		if (ppb != null) {
			if (url.equals(ppb.getTag())) {
				ppb.setVisibility(View.VISIBLE);
				// The max is the download size, and sendProgress values are measured against it;
				// for example, size 2000 and progress 500 fill a quarter of the bar.
				ppb.setMax(size_);
				ppb.setProgress(0);
			} else {
				ppb.setVisibility(View.GONE);
			}
		}
	}
}
