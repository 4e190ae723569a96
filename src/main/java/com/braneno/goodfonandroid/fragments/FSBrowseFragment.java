/*
 * Shows a file browser as a grid of files above a gallery strip of folders, both fed by one
 * FSBrowseAdapter that is created once the host activity exists. Normal taps go to the adapter. A
 * long press on a file starts an action mode that puts a selection listener on the grid and a
 * no-op listener on the gallery, and ending the mode restores the adapter's listeners. Views and
 * the adapter are held through weak references, so each use checks for null first. The fragment's
 * isActionModeStarted flag blocks a second action mode until the callback clears it through
 * onChangeState.
 */
package com.braneno.goodfonandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.animation.AnimationImageView;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FSBrowseFragment extends Fragment implements StateActionModeListener {

	public static final String TAG = FSBrowseFragment.class.getSimpleName();

	/**
	 * Set by the long-click listener when an action mode starts and cleared by onChangeState;
	 * while true, long presses start no new mode.
	 */
	private boolean isActionModeStarted;
	/**
	 * Filled in onCreateView; onActivityCreated and onResume only log when the referenced view is
	 * gone.
	 */
	private WeakReference<GridView> gridViewRef;
	private WeakReference<Gallery> galleryRef;
	/**
	 * Set in onActivityCreated; goUp returns false and getCurrentDirName returns null once the
	 * adapter is gone.
	 */
	private WeakReference<FSBrowseAdapter> adapterRef;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied here; the
		// fragment manager attaches the returned view itself.
		final View view = inflater.inflate(R.layout.grid_filebrowser, null);
		final Gallery gallery = (Gallery) view.findViewById(R.id.gallery);
		final GridView gridView = (GridView) view.findViewById(R.id.grid_view);
		gridViewRef = new WeakReference<>(gridView);
		galleryRef = new WeakReference<>(gallery);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();
		final GridView gridView = gridViewRef.get();
		final Gallery gallery = galleryRef.get();
		// Both views must still be reachable; otherwise only a log entry is written and no adapter
		// or listeners are set up.
		if (gridView != null && gallery != null) {
			// The cast requires the host activity to be GoodFonActivityMain; any other host throws
			// ClassCastException.
			final GoodFonActivityMain goodFonActivityMain = (GoodFonActivityMain) activity;
			// The folder-change listener moves the gallery's selection to the position the adapter
			// reports when the folder changes.
			final FSBrowseAdapter adapter = new FSBrowseAdapter(activity,
					new MyOnFolderChangeListener(gallery));
			adapterRef = new WeakReference<>(adapter);
			gridView.setAdapter(adapter);
			// The adapter is both data source and click handler; these listeners are replaced
			// during selection mode and restored by FSSelectCallback.onDestroyActionMode.
			gridView.setOnItemClickListener(adapter);
			gallery.setAdapter(adapter.getFolderListAdapter());
			gallery.setOnItemClickListener(adapter.getFolderListAdapter());
			gridView.setOnItemLongClickListener(new MyOnItemLongClickListener(adapter,
					goodFonActivityMain, gridView, gallery));
		} else {
			Utils.log();
		}
	}

	@Override
	public void onDetach() {
		final FSBrowseAdapter adapter = adapterRef.get();
		if (adapter != null) {
			adapter.stop();
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		final GridView gridView = gridViewRef.get();
		if (gridView == null) {
			Utils.log();
		} else {
			// The column width is re-read from LinksHolder on every resume, so a thumbnail size
			// changed elsewhere is applied when the user returns.
			gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
			super.onResume();
		}
	}

	@Override
	public final void onChangeState() {
		isActionModeStarted = false;
	}

	/**
	 * Back navigation for the SDCARD section: returns the adapter's goUp result, or false once the
	 * adapter is gone.
	 */
	public final boolean goUp() {
		final FSBrowseAdapter adapter = adapterRef.get();
		return adapter != null && adapter.goUp();

	}

	/**
	 * Used by FragmentNavigationManager.getFolderName to report the absolute path of the directory
	 * being browsed.
	 */
	public final String getCurrentDirName() {
		final FSBrowseAdapter adapter = adapterRef.get();
		return adapter != null ? adapter.getFileBrowser().getCurrentDir().getAbsolutePath() : null;

	}

	private static final class FSSelectItemClickListener implements AdapterView.OnItemClickListener{

		private final AnimationImageView animImV = new AnimationImageView();
		private final FSBrowseAdapter adapter;
		/**
		 * Maps grid position to checked state; an unchecked position keeps a false entry instead
		 * of being removed, so readers must test the value, not only the key.
		 */
		private final SparseBooleanArray selection = new SparseBooleanArray();

		public FSSelectItemClickListener(final FSBrowseAdapter adapter) {
			this.adapter = adapter;
		}

		public final SparseBooleanArray getSelection() {
			return selection;
		}

		@Override
		public final void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
			select(i, view);
		}

		public final void select(final int i, final View view) {
			// Directories can never be selected; a tap on one is ignored.
			if (!adapter.getFile(i).isDirectory()) {
				// Toggles the position: tapping position 3 twice stores true, then false.
				final boolean chk = !selection.get(i);
				selection.put(i, chk);
				// The whole selection is pushed to the shared LinksHolder with 0 as the second
				// argument on every toggle.
				LinksHolder.getInstance().setGalleryItemsChecked(selection, 0);
				final ImageView im = (ImageView) view.findViewById(R.id.image);
				// A checked item fades out and an unchecked one fades back in, so the image's
				// visibility shows its state.
				if (chk) {
					animImV.fadeOut(im);
				} else {
					animImV.fadeIn(im);
				}
			}
		}
	}

	private static final class FSSelectCallback implements ActionMode.Callback {
		private static final int ACTION_MODE_FS = R.menu.action_mode_fs;
		private final FSBrowseAdapter adapter;
		private final StateActionModeListener state;
		private boolean isActionModeStarted;
		private final GridView gridView;
		private final Gallery gallery;
		private final Activity activity;

		public FSSelectCallback(final Activity activity,
                                final FSBrowseAdapter adapter,
                                final GridView gridView,
                                final Gallery gallery,
                                final StateActionModeListener state) {
			this.activity = activity;
			this.adapter = adapter;
			this.gridView = gridView;
			this.gallery = gallery;
			this.state = state;
		}

		@Override
		public final boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
			actionMode.getMenuInflater().inflate(ACTION_MODE_FS, menu);
			return true;
		}

		@Override
		public final boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public final boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {

			// The cast relies on the grid's listener being the FSSelectItemClickListener installed
			// right after startActionMode succeeded.
			final SparseBooleanArray selection =  ((FSSelectItemClickListener) gridView
					.getOnItemClickListener()).getSelection();

			final List<File> selectedItems = new ArrayList<File>();
			// Collects the files whose entry is true; positions toggled back to false are skipped.
			for (int i = 0; i < selection.size(); i++) {
				final int keyAt = selection.keyAt(i);
				if (selection.get(keyAt)) {
					final File file = adapter.getFile(keyAt);
					selectedItems.add(file);
				}
			}
			boolean ret;
			// With nothing selected, any menu item is consumed without effect.
			if (!selectedItems.isEmpty()) {
				if (activity == null) {
					ret = false;
				} else {
					final int itemId = menuItem.getItemId();
					// Only the delete item acts; any other item still returns true with nothing
					// done.
					if (itemId == R.id.actionmode_delete) {
						// Flags are cleared before the list is refreshed, so checks do not carry
						// over to whatever files take those positions after adapter.update.
						for (int i = 0; i < selection.size(); i++) {	
							final int keyAt = selection.keyAt(i);

							if (selection.get(keyAt)) {				
								selection.put(keyAt, false);
							}
						}
						// The files were gathered beforehand, so clearing the flags does not
						// change which files get deleted.
						FSBrowseAdapter.deleteFiles(selectedItems);
						Utils.alert(activity, R.string.action_deleted);
						adapter.update();
					}
					ret = true;
				}
			} else {
				ret = true;
			}
			return ret;
		}

		@Override
		public final void onDestroyActionMode(final ActionMode actionMode) {
			isActionModeStarted = false;
			state.onChangeState();
			// Pushing an empty selection clears the shared checked state held in LinksHolder.
			LinksHolder.getInstance().setGalleryItemsChecked(new SparseBooleanArray(), 0);
			adapter.update();
			gridView.setOnItemClickListener(adapter);
			gallery.setOnItemClickListener(adapter.getFolderListAdapter());
		}
	}

	/**
	 * A non-static inner class because it reads and sets the fragment's isActionModeStarted.
	 */
	private final class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private final FSBrowseAdapter adapter;
		private final GoodFonActivityMain goodFonActivityMain;
		private final GridView gridView;
		private final Gallery gallery;
		/**
		 * When the activity's actions panel is shown, a long press is swallowed and sets this
		 * flag, and the next long press only clears it. Trace: panel shown, press 1 sets true;
		 * panel hidden, press 2 clears it; press 3 starts selection.
		 */
		private boolean wasMoved;
		public MyOnItemLongClickListener(final FSBrowseAdapter adapter,
                                         final GoodFonActivityMain goodFonActivityMain,
                                         final GridView gridView,
                                         final Gallery gallery) {
			this.adapter = adapter;
			this.goodFonActivityMain = goodFonActivityMain;
			this.gridView = gridView;
			this.gallery = gallery;
		}
		@Override
		public final boolean onItemLongClick(final AdapterView<?> adapterView,
                                             final View view,
                                             final int i,
                                             final long l) {
			boolean ret = false;
			if (!adapter.getFile(i).isDirectory()) {
				if (goodFonActivityMain.isActionsShown()) {
					wasMoved = true;
				} else if (wasMoved) {
					wasMoved = false;
				} else {
					if (!isActionModeStarted) {
						final ActionMode.Callback callback = new FSSelectCallback(
								goodFonActivityMain, 
								adapter,		
								gridView, 
								gallery, 
								FSBrowseFragment.this
								);
						// A null result means the mode did not start, and the normal listeners
						// stay in place.
						if (goodFonActivityMain.startActionMode(callback) != null) {

							final FSSelectItemClickListener listener = new FSSelectItemClickListener(adapter);
							gridView.setOnItemClickListener(listener);
							gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View childView, int pos, long id) {
									// do nothing
								}
							});
							// The long-pressed file becomes the first selected item.
							listener.select(i, view);
							isActionModeStarted = true;
						} 
					}
					// Returning true consumes the press, even while a mode is already running, so
					// it does not also count as a click.
					ret = true;
				}
			}
			return ret;
		}

	}

	/**
	 * Holds the gallery weakly; update does nothing once the gallery is collected.
	 */
	private static final class MyOnFolderChangeListener implements FSBrowseAdapter.OnFolderChangeListener {

		private final WeakReference<Gallery> galleryRef;
		public MyOnFolderChangeListener(final Gallery gallery) {
			galleryRef = new WeakReference<>(gallery);
		}
		@Override
		public final void update(int pos) {
			final Gallery gallery = galleryRef.get();
			if (gallery != null) {
				gallery.setSelection(pos, true);
			}
		}

	}

}
