package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.braneno.goodfonandroid.activities.ImageActivity;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Opens the full image screen on the tapped item of one catalog.
 */
public final class OnGalleryItemClick implements AdapterView.OnItemClickListener {
	private final int icatalog;
	/**
	 * A weak reference keeps this listener from holding on to a finished activity.
	 */
	private final WeakReference<Activity> activityRef;

	public OnGalleryItemClick(final int icatalog, final Activity activity) {
		this.icatalog = icatalog;
		this.activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		final Activity activity = activityRef.get();
		// Once the activity is gone there is nothing to launch from, so the tap is only logged.
		if (activity == null) {
			Utils.log();
			return;
		}
		final Intent intent = new Intent(activity, ImageActivity.class);
		// The catalog and the tapped position travel as the "catalog" and "position" extras of the
		// intent.
		intent.putExtra("catalog", icatalog);
		intent.putExtra("position", position);
		activity.startActivity(intent);
	}
}
