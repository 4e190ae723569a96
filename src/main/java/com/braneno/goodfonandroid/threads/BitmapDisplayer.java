/*
 * Holds a bitmap and weak references to its target view and activity, and when run, sets the
 * bitmap only if both are still alive, the activity is not finishing and the view's tag still
 * matches one of the item's urls. It then hides every ProgressBar that shares the view's parent.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Runs on the UI thread: shows the bitmap when the view is still tagged with one of the item's urls,
 * and hides the progress bars beside it.
 */
public final class BitmapDisplayer implements Runnable {
	private final Bitmap bitmap;
	private final WeakReference<ImageView> imageViewRef;
	private final ItemInfo ii;
	private final WeakReference<Activity> activityRef;

	public BitmapDisplayer(final Bitmap bitmap, final ImageView imageView, final ItemInfo ii, final Activity activity) {
		this.bitmap = bitmap;
		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.ii = ii;
		this.activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void run() {
		final ImageView imageView = imageViewRef.get();
		final Activity activity = activityRef.get();
		// The view may have been collected or the screen closed while the bitmap loaded; showing
		// it then is skipped.
		if (imageView == null || activity == null || activity.isFinishing()) {
			Utils.log();
			return;
		}
		final Object tag = imageView.getTag();
		// A reused view is retagged for another item, so a mismatched tag means this bitmap is
		// stale. Any of the three urls is accepted, so one class serves whichever size the view
		// was tagged with.
		if (tag == null || !(tag.equals(ii.url_small) || tag.equals(ii.url_big) || tag.equals(ii.url_original))) {
			return;
		}
		imageView.setImageBitmap(bitmap);
		final ViewParent parent = imageView.getParent();
		// Only siblings in the same parent are searched; a ProgressBar placed elsewhere stays
		// visible.
		if (parent instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) parent;
			for (int i = 0; i < group.getChildCount(); i++) {
				final View child = group.getChildAt(i);
				if (child instanceof ProgressBar) {
					child.setVisibility(View.GONE);
				}
			}
		}
	}
}
