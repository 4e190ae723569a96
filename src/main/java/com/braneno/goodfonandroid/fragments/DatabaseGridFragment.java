package com.braneno.goodfonandroid.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.view.ActionMode;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.listeners.ActionModeSelectionCallback;
import com.braneno.goodfonandroid.listeners.GallerySelectionListener;
import com.braneno.goodfonandroid.listeners.OnGalleryItemClick;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A grid of one database list, copied into its own LinksHolder catalog each time the screen
 * resumes. A tap opens the image; a long press starts the selection action mode.
 */
abstract class DatabaseGridFragment extends SimpleGridFragment implements DatabaseManager, StateActionModeListener {

	private final int icatalog;
	/**
	 * Blocks a second action mode, and a reload of the list, while one is open.
	 */
	private boolean isActionModeStarted;

	DatabaseGridFragment(final int icatalog) {
		this.icatalog = icatalog;
	}

	/**
	 * The list as the database holds it now.
	 */
	abstract List<ItemInfo> readItems();

	@Override
	public final void onResume() {
		super.onResume();
		final GridView gridView = getGridView();
		final GoodFonActivityMain activity = (GoodFonActivityMain) getActivity();
		if (gridView == null || activity == null || isActionModeStarted) {
			return;
		}
		LinksHolder.getInstance().deletePage(icatalog);
		LinksHolder.getInstance().addItems(readItems(), icatalog);
		gridView.setAdapter(new ImageAdapter(icatalog, activity));
		gridView.setOnItemClickListener(new OnGalleryItemClick(icatalog, activity));
		gridView.setOnItemLongClickListener(new SelectionStarter(activity, gridView));
	}

	@Override
	public final void onChangeState() {
		isActionModeStarted = false;
	}

	/**
	 * Starts the action mode with the long-pressed item selected. As on the other grids, a long
	 * press while the actions panel is shown, and the one after it, are refused.
	 */
	private final class SelectionStarter implements AdapterView.OnItemLongClickListener {
		private final WeakReference<GoodFonActivityMain> activityRef;
		private final WeakReference<GridView> gridRef;
		private boolean wasMoved;

		SelectionStarter(final GoodFonActivityMain activity, final GridView gridView) {
			activityRef = new WeakReference<GoodFonActivityMain>(activity);
			gridRef = new WeakReference<GridView>(gridView);
		}

		@Override
		public final boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position,
                                             final long id) {
			final GoodFonActivityMain activity = activityRef.get();
			final GridView gridView = gridRef.get();
			if (activity == null || gridView == null) {
				Utils.log();
				return false;
			}
			if (activity.isActionsShown()) {
				wasMoved = true;
				return false;
			} else if (wasMoved) {
				wasMoved = false;
				return false;
			}
			if (!isActionModeStarted) {
				final ActionMode.Callback callback = new ActionModeSelectionCallback(activity, icatalog, gridView,
						DatabaseGridFragment.this, DatabaseGridFragment.this);
				if (activity.startActionMode(callback) != null) {
					final GallerySelectionListener listener = new GallerySelectionListener(icatalog);
					gridView.setOnItemClickListener(listener);
					listener.select(position, view);
					isActionModeStarted = true;
				}
			}
			return true;
		}
	}
}
