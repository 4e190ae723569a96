package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.handler.HandlerProgressImV;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.lang.ref.WeakReference;

/**
 * One picture to load: the item, which of its sizes, the view that shows it and the progress bar
 * of its download.
 */
public final class PhotoToLoad {
	private final WeakReference<Activity> activityRef;
	private final ItemInfo ii;
	private final WeakReference<ImageView> imageViewRef;
	private final WeakReference<ProgressBar> progressRef;
	private final ItemLoadState ils;
	private Handler handlerProgress;

	public PhotoToLoad(final WeakReference<Activity> activityRef, final ItemInfo ii, final ImageView imageView,
			final WeakReference<ProgressBar> progressRef, final ItemLoadState ils) {
		this.activityRef = activityRef;
		this.ii = ii;
		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.progressRef = progressRef != null ? progressRef : new WeakReference<ProgressBar>(null);
		this.ils = ils;
	}

	public ItemInfo getItemInfo() {
		return ii;
	}

	public ItemLoadState getIls() {
		return ils;
	}

	public String getUrl() {
		return getUrlFromState(ils, ii);
	}

	public static String getUrlFromState(final ItemLoadState ils, final ItemInfo ii) {
		switch (ils) {
			case small_thumb:
				return ii.url_small;
			case wall_size:
				return ii.url_big;
			case original_size:
				return ii.url_original;
			default:
				throw new IllegalArgumentException("no url for " + ils);
		}
	}

	/**
	 * Null once the view is gone.
	 */
	public ImageView tryGetImageView() {
		return imageViewRef.get();
	}

	/**
	 * Must run on the UI thread: the handler belongs to its looper.
	 */
	public void createUiHandler() {
		handlerProgress = new HandlerProgressImV(activityRef, progressRef, getUrl(), SitesManager.getSite(ii));
	}

	/**
	 * Null before createUiHandler.
	 */
	public Handler getHandlerProgress() {
		return handlerProgress;
	}
}
