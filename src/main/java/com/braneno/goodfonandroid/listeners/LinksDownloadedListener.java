package com.braneno.goodfonandroid.listeners;

import android.app.Activity;

import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Receives one downloaded page of links on the UI thread, adds them to the catalog and lets the
 * grid load the next page on the next scroll to the end.
 */
public final class LinksDownloadedListener {
	private final WeakReference<Activity> activityRef;
	private final ImageAdapter ima;
	private final GridScrollListener scrollListener;

	public LinksDownloadedListener(final Activity activity, final ImageAdapter ima,
                                   final GridScrollListener scrollListener) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.ima = ima;
		this.scrollListener = scrollListener;
	}

	/**
	 * A null (failed) or empty page leaves the page count alone, so the same page is asked again.
	 */
	public final void onLinksDownloaded(final List<ItemInfo> list, final int catalog, final int page) {
		scrollListener.tryShowProgressBar(false);
		if (list == null || list.isEmpty()) {
			Utils.log("no links on page " + page + " of catalog " + catalog);
		} else if (activityRef.get() == null) {
			Utils.log();
		} else {
			LinksHolder.getInstance().addItems(list, catalog);
			ima.not();
			scrollListener.setLastPageLoaded(page);
		}
		scrollListener.setStopLoading();
	}
}
