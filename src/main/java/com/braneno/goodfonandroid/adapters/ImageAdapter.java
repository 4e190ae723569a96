/*
 * Feeds the thumbnails of one LinksHolder catalog to a grid. Count and items are read from
 * LinksHolder on every call, so after the catalog changes, not() is enough to redraw. getView
 * sizes each cell, fades the cells checked in the catalog's selection and hands the image and its
 * progress bar to ImageLoader. The activity is held weakly, and loading is skipped once it is
 * gone.
 */
package com.braneno.goodfonandroid.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.animation.AnimationImageView;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * The thumbnails of one LinksHolder catalog. Checked items are shown faded.
 */
public final class ImageAdapter extends BaseAdapter {
	private final int icatalog;
	/**
	 * Weak so the adapter never keeps a finished activity alive; getView then only logs and leaves
	 * the recycled image as it was.
	 */
	private final WeakReference<Activity> activityRef;
	private final AnimationImageView animImV = new AnimationImageView();

	public ImageAdapter(final int icatalog, final Activity activity) {
		this.icatalog = icatalog;
		this.activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public final int getCount() {
		return LinksHolder.getInstance().getSize(icatalog);
	}

	@Override
	public final Object getItem(final int position) {
		return LinksHolder.getInstance().getItemInfo(icatalog, position);
	}

	@Override
	public final long getItemId(final int position) {
		// The id is the slot position, not anything stored in the item.
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
				.inflate(R.layout.grid_item, parent, false);
		// Thumbnails are 16:10; the column width is the thumb size.
		final int thumbSize = LinksHolder.getInstance().getThumbSize();
		// The height is thumbSize * 5 / 8, since * binds tighter than >>: a 320 px thumb gives
		// 1600 >> 3 = 200 px.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize * 5 >> 3));
		final ImageView imageView = (ImageView) view.findViewById(R.id.image);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
		final ItemInfo ii = LinksHolder.getInstance().getItemInfo(icatalog, position);
		if (LinksHolder.getInstance().getGalleryItemsChecked(icatalog).get(position)) {
			animImV.fadeOut(imageView);
		} else {
			// Needed for recycled views: a fade kept by fill-after from a checked item would
			// otherwise stay on an unchecked one.
			imageView.clearAnimation();
		}
		final Activity activity = activityRef.get();
		if (activity == null || ii == null) {
			Utils.log();
		} else {
			// The bar shows the network progress of this url only (HandlerProgressImV).
			progressBar.setTag(ii.url_small);
			// Reset on every bind because a recycled view keeps the bar state of its previous
			// item.
			progressBar.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(activity, ii, imageView, progressBar);
		}
		return view;
	}

	/**
	 * Redraws the grid after the catalog changed.
	 */
	public final void not() {
		notifyDataSetChanged();
	}
}
