/*
 * Category grid. onActivityCreated gives it an adapter whose titles come from the titles array,
 * starting at index 2. Pictures come from MemoryCache under a per-position label; on a miss,
 * BitmapResourceLoader runs on a single-thread executor owned by this view. onDestroyView shuts
 * that executor down, and getView catches the rejections that follow. A tap maps the position back
 * to its catalog number and asks the navigation manager to show it.
 */
package com.braneno.goodfonandroid.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.threads.BitmapResourceLoader;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The grid of the categories (catalogs 2 and up) with their titles and pictures. A tap shows that
 * catalog's wallpapers; back returns here.
 */
public final class CategoryGridFragment extends SimpleGridFragment {

	/**
	 * Catalogs 0 (all) and 1 (search) are not categories.
	 */
	private static final int FIRST_CATEGORY = 2;
	/**
	 * Created per view in onActivityCreated and shut down in onDestroyView. Having one thread
	 * means category pictures load one at a time.
	 */
	private ExecutorService pictureLoader;

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final GridView gridView = getGridView();
		final GoodFonActivityMain activity = (GoodFonActivityMain) getActivity();
		// With no grid or activity, no adapter is set and no executor is created, so
		// onDestroyView's null check matters.
		if (gridView == null || activity == null) {
			return;
		}
		pictureLoader = Executors.newSingleThreadExecutor();
		gridView.setAdapter(new CategoryAdapter(activity, pictureLoader));
		gridView.setOnItemClickListener(new CategoryClick(activity));
	}

	@Override
	public final void onDestroyView() {
		if (pictureLoader != null) {
			// shutdownNow drops queued loads and interrupts the running one. Later execute calls
			// throw RejectedExecutionException.
			pictureLoader.shutdownNow();
		}
		super.onDestroyView();
	}

	private static final class CategoryAdapter extends BaseAdapter {
		private final WeakReference<Activity> activityRef;
		private final String[] titles;
		private final ExecutorService pictureLoader;

		CategoryAdapter(final Activity activity, final ExecutorService pictureLoader) {
			this.activityRef = new WeakReference<Activity>(activity);
			this.titles = activity.getResources().getStringArray(R.array.titles);
			this.pictureLoader = pictureLoader;
		}

		@Override
		public final int getCount() {
			// Capped by both the picture count and the titles after the first two: 20 titles give
			// 18 cells, unless RES_SIZE is smaller.
			return Math.min(BitmapResourceLoader.RES_SIZE, titles.length - FIRST_CATEGORY);
		}

		@Override
		public final Object getItem(final int position) {
			return titles[position + FIRST_CATEGORY];
		}

		@Override
		public final long getItemId(final int position) {
			// The id is the category's catalog number: position 0 gives 2.
			return position + FIRST_CATEGORY;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_titled_item, parent, false);
			final int thumbSize = LinksHolder.getInstance().getThumbSize();
			// Same 5/8-of-thumb height as the wallpaper grid, so both grids share cell
			// proportions.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize * 5 >> 3));
			((TextView) view.findViewById(R.id.title)).setText(titles[position + FIRST_CATEGORY]);
			final ImageView imageView = (ImageView) view.findViewById(R.id.image);
			// The label is the picture's MemoryCache key and the view's tag.
			final String label = "category_picture_" + position;
			// A recycled view is marked with the label of the picture it should now show.
			imageView.setTag(label);
			final Bitmap bitmap = MemoryCache.getInstance().get(label);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// Cleared so a recycled view does not show another category's picture while the
				// load runs.
				imageView.setImageDrawable(null);
				final Activity activity = activityRef.get();
				if (activity == null) {
					Utils.log();
				} else {
					try {
						// Every cache miss queues a load, so scrolling back before it finishes can
						// queue the same position twice.
						pictureLoader.execute(new BitmapResourceLoader(activityRef, label, activity.getResources(),
								position, imageView));
					} catch (final RejectedExecutionException ex) {
						// the view is being destroyed
						Utils.log();
					}
				}
			}
			return view;
		}
	}

	/**
	 * Shows the tapped category's wallpapers through the FragmentNavigationManager.
	 */
	private static final class CategoryClick implements AdapterView.OnItemClickListener {
		private final WeakReference<GoodFonActivityMain> activityRef;

		CategoryClick(final GoodFonActivityMain activity) {
			this.activityRef = new WeakReference<GoodFonActivityMain>(activity);
		}

		@Override
		public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			final GoodFonActivityMain activity = activityRef.get();
			if (activity == null) {
				Utils.log();
				return;
			}
			// Position plus 2 is the category's catalog, so the first cell opens catalog 2.
			activity.getNavigationManager().showFragment(0, position + FIRST_CATEGORY, true);
		}
	}
}
