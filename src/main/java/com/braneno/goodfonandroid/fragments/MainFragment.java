/*
 * Shows one catalog of wallpaper thumbnails in a grid. It rebuilds the grid whenever the catalog,
 * the sort chosen in the action bar list or the search filter changes. Shared settings live in the
 * LinksHolder singleton: each change writes the sort or filter there, drops the stored page for
 * the current catalog and calls setCatalog, which installs a fresh adapter, scroll listener and
 * click listeners. A long press stores the item in the SQLite cache and runs a UrlParser for it.
 * When the parse returns full links, the press opens an action mode for sharing the item or
 * setting it as wallpaper.
 */
package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.interfaces.UpLoadListener;
import com.braneno.goodfonandroid.listeners.GridScrollListener;
import com.braneno.goodfonandroid.listeners.OnGalleryItemClick;
import com.braneno.goodfonandroid.threads.UrlParser;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.PictureType;
import com.braneno.goodfonandroid.utils.ShareUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public class MainFragment extends Fragment
		implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener {

    public static final String TAG = MainFragment.class.getSimpleName();
	static final int MENU_ITEM_SELECTED = R.menu.menu_item_selected;
	/**
	 * Views are held weakly so the fragment does not keep a destroyed layout alive; every reader
	 * checks get() for null.
	 */
	private WeakReference<GridView> gridViewRef;
    private WeakReference<View> pgbLink;
    private WeakReference<ImageView> imvLink;
    /**
     * Catalog index shown by the grid; set by setCatalog and reused by the sort and search
     * handlers to drop and reload that same catalog.
     */
    private int icatalog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView has already run, so the grid exists; the hard reset builds the adapter even
		// though icatalog is unchanged.
		setCatalog(icatalog, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v  = inflater.inflate(R.layout.grid_gallery, container, false);
        View pgb = v.findViewById(R.id.grid_progress);
        // The progress view and the no-connection image are later handed to GridScrollListener as
        // these weak references.
        pgbLink = new WeakReference<>(pgb);
		gridViewRef = new WeakReference<GridView>((GridView) v.findViewById(R.id.grid_view));
        ImageView imageView = (ImageView) v.findViewById(R.id.noConnectionImage);
        imvLink = new WeakReference<>(imageView);
		return v;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Only a different sort position triggers a reload; picking the current entry again keeps
        // the grid as it is. True is returned either way, telling the action bar the selection was
        // handled.
        if (LinksHolder.getInstance().getIsort() != itemPosition) {
            LinksHolder.getInstance().setIsort(itemPosition);
            LinksHolder.getInstance().deletePage(icatalog);
            setCatalog(icatalog, true);
        }
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling; the filter changes
		// only on submit.
		return false;
	}

	/**
	 * This method is called when a query is submitted. The focus is cleared
	 * from the SearchView widget in any case. If the query is not empty, the
	 * filter is applied, the catalog is reloaded and true is returned.
	 * Otherwise nothing is done and false is returned.
	 * 
	 * @param query
	 *            search query text
	 * 
	 * @return true if the query is not empty, false otherwise
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		if( GoodFonActivityMain.searchView != null)
			GoodFonActivityMain.searchView.clearFocus();
		boolean result = false;
		if ((query != null) && !query.isEmpty()) {
			result = true;
			GoodFonActivityMain activity = (GoodFonActivityMain) getActivity();
			if (activity == null) {
				Utils.log();
			} else {
				// The filter goes into the shared holder first and the stored page for this
				// catalog is dropped, so the forced setCatalog below rebuilds with the new query.
				LinksHolder.getInstance().setFilter(query);
                    LinksHolder.getInstance().deletePage(icatalog);
				if( GoodFonActivityMain.searchView != null)
					GoodFonActivityMain.searchView.clearFocus();
				setCatalog(icatalog, true);
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		GridView gridView = gridViewRef.get();
		if (gridView == null){
			Utils.log();
			return;
		}
		// Column width follows the thumbnail size held in LinksHolder, so a changed size applies
		// each time the fragment resumes.
		gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
		gridView.setVisibility(View.VISIBLE);
		super.onResume();
	}

    public final void setCatalog(int catalog, boolean hardReset) {
        // A repeat call for the catalog already shown is ignored unless hardReset is true, as the
        // sort and search handlers pass.
        if (!hardReset && catalog == icatalog) {
            return;
        }
        // The catalog is stored before the view checks, so a call made before onCreateView is not
        // lost: onActivityCreated later rebuilds with it.
        icatalog = catalog;
        if (this.gridViewRef == null) {
            return;
        }
        GridView gridView = this.gridViewRef.get();
        if (gridView == null) {
            return;
        }
        final GoodFonActivityMain activity = (GoodFonActivityMain) getActivity();
        if (activity == null) {
            Utils.log();
            return;
        }

        // Each rebuild creates a new adapter and new listeners bound to the current icatalog,
        // replacing the previous ones.
        ImageAdapter ima = new ImageAdapter(icatalog, activity);
        gridView.setAdapter(ima);
        AbsListView.OnScrollListener scrollListener = new GridScrollListener(activity, ima, this.icatalog, gridView, pgbLink, imvLink);
        gridView.setOnScrollListener(scrollListener);
		OnGalleryItemClick clickListener = new OnGalleryItemClick(icatalog, activity);
        gridView.setOnItemClickListener(clickListener);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Set when a long press is ignored because the activity's actions are showing; the
			// next long press is then ignored too and clears the flag. Example: with actions
			// shown, press one returns false and sets it; with actions hidden, press two returns
			// false and resets it; press three proceeds.
			private boolean wasMoved;
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
				if (activity.isActionsShown()) {
					Utils.log();
					wasMoved = true;
					return false;
				} else if (wasMoved) {
					wasMoved = false;
					Utils.log();
					return false;
				}

				// Looks up the item for this grid position in the shared holder and stores it in
				// the database under its own index before its links are parsed.
				ItemInfo ii = LinksHolder.getInstance().getItemInfo(icatalog, position);
				DataBaseSqlite.getInstance().addItem(ii, ii.index);

			    // UrlParser is started with execute(), and its callback may arrive after the
			    // fragment has left its activity.
			    UrlParser urlParser = new UrlParser(ii, new UrlParser.OnTaskEndListener(){
			    @Override
			    public void onTaskEnd(ItemInfo ii) {
			    	// The action mode opens only when the parse produced both the site link and
			    	// the original image link.
			    	if( ii == null || ii.url_site == null || ii.url_original == null ) {
			    		Utils.log();
			    		return;
			    	}

			    	// getActivity is read again here rather than reusing the outer activity, so a
			    	// fragment that has since detached shows nothing.
			    	final GoodFonActivityMain attachedActivity = (GoodFonActivityMain) getActivity();
					if (attachedActivity == null) {
						Utils.log();
						return;
					}
					
					final ItemInfo newIi = ii;
					attachedActivity.startActionMode(new ActionMode.Callback(){
			 
					    @Override
					    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					        // Inflate a menu resource providing context menu items
					        MenuInflater inflater = mode.getMenuInflater();
					        inflater.inflate(R.menu.menu_item_selected, menu);
					        // Videos can be set neither as desktop nor as live wallpaper; GIFs can
					        // still be set as desktop wallpaper but not as live wallpaper.
					        if( newIi.picture_type_ == PictureType.Video) {
					        	menu.findItem(R.id.action_set_desktop).setEnabled(false);
					        	menu.findItem(R.id.action_set_live_wallpaper).setEnabled(false);
					        } else if( newIi.picture_type_ == PictureType.Gif) {
					        	menu.findItem(R.id.action_set_live_wallpaper).setEnabled(false);
					        }
					        return true;
					    }
					 
					    @Override
					    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					        // Return false if nothing is done
					        return false;
					    }
					 
					    @Override
					    public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
					    	// Every click closes the mode below, including items with no branch
					    	// here, such as the live wallpaper entry.
					    	int selId = item.getItemId();
					    	if (selId == R.id.action_vk_url) {
								ShareUtils.VkShareUrl(attachedActivity, newIi);
					    	}else if( selId == R.id.action_vk_photo ) {
					    		ShareUtils.VkSharePhoto(attachedActivity, newIi, new UpLoadListener() {
									
									@Override
									public void onEndUpLoad() {
										Utils.log();
										attachedActivity.responseVkUpload();
									}
								});
					    	} else if( selId == R.id.action_set_desktop) {
					    		ShareUtils.setDesktopWallpaper(attachedActivity, newIi, attachedActivity.bitmapDesktopNewSize);
					    	}
		            		mode.finish();
		            		
					        return true;
					    }
					 
					    @Override
					    public void onDestroyActionMode(ActionMode mode) {
					    	// Marks on the activity that the actions were shown, however the mode
					    	// was closed.
					    	attachedActivity.setActionsWasShown(true);
					    }
					});
				}
			});
			    urlParser.execute();
			    // Returning true consumes the long press so the item click listener does not fire
			    // as well.
			    return true;
			}
		});
    }
}
