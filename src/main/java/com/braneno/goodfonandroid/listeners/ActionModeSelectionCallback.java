/*
 * Runs the contextual action bar used while gallery items are multi-selected. On an action click
 * it reads the checked positions from the grid's selection listener and maps them to ItemInfo
 * entries for this catalog through LinksHolder. It then deletes those items from the database and
 * the in-memory list, downloads their originals, or opens the first one's site page. When the mode
 * ends it notifies the state listener, clears the stored checked set, and gives the grid a fresh
 * adapter and click listener.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.widget.GridView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.fragments.DatabaseManager;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.threads.DownloadInNotification;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ActionModeSelectionCallback implements ActionMode.Callback {
  /**
   * Catalog index used for every LinksHolder lookup and for building the replacement adapter.
   */
  private final int icatalog;
  private final GridView gaGridView;
  private final StateActionModeListener state;
  private final DatabaseManager dbMan;
  /**
   * Held weakly; each use checks for null and gives up if the activity has been collected.
   */
  private final WeakReference<Activity> contextRef;

  public ActionModeSelectionCallback(Activity context,
      int icatalog, GridView gaGridView,
      StateActionModeListener state,
      DatabaseManager dbMan) {
    this.icatalog = icatalog;
    this.gaGridView = gaGridView;
    this.state = state;
    this.dbMan = dbMan;
    this.contextRef = new WeakReference<Activity>(context);
  }

  private static final int ACTION_MODE = R.menu.action_mode;

  @Override
  public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
    mode.getMenuInflater().inflate(ACTION_MODE, menu);
    return true;
  }

  @Override
  public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false tells ActionMode the menu was not changed.
    return false;
  }

  @Override
  public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    // The cast requires the grid's click listener to be a GallerySelectionListener while the mode
    // is active; any other listener throws ClassCastException.
    SparseBooleanArray selected = ((GallerySelectionListener) gaGridView.getOnItemClickListener()).getSelection();
    List<ItemInfo> selectedElements = new ArrayList<ItemInfo>();
    // Unchecked positions can remain in the array as false, so only true entries are kept; for
    // example {2:true, 5:false, 7:true} yields the items at positions 2 and 7.
    for (int i = 0; i < selected.size(); i++) {
      int key = selected.keyAt(i);
      boolean v = selected.get(key);
      if (v == true){
        selectedElements.add(LinksHolder.getInstance().getItemInfo(icatalog, key) );
      }
    }

    // With nothing checked no action runs, but true is still returned, so the click counts as
    // handled.
    if (!selectedElements.isEmpty()) {
      Activity context = contextRef.get();
      if(context == null){
        return false;
      }

      final int id = item.getItemId();
      if (id == R.id.actionmode_delete) {
        // Unchecks every selected key in the returned array so the removed positions are no longer
        // marked.
        for (int i = 0; i < selected.size(); i++) {
          int key = selected.keyAt(i);
          boolean v = selected.get(key);
          if (v == true)
            selected.put(key, false);
        }

        // Items go from the database first, then from LinksHolder's list for this catalog, so both
        // stores lose the same entries.
        dbMan.deleteFrom(selectedElements);
        Utils.alert(context, R.string.action_deleted );
        LinksHolder.getInstance().deleteItems(selectedElements, icatalog);
        ((ImageAdapter) gaGridView.getAdapter()).not();
        // Once the catalog is empty the mode is finished, which leads to onDestroyActionMode.
        if (LinksHolder.getInstance().getSize(icatalog) == 0)
          mode.finish();
      } else if (id == R.id.menu_original) {
        new DownloadInNotification(selectedElements, context).downloadWithDialog();
      } else if (id == R.id.menu_site) {
        Context lContext = contextRef.get();
        if(lContext != null) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          // Only the first selected item's site is opened; any others are ignored.
          intent.setData(Uri.parse(selectedElements.get(0).url_site));
          lContext.startActivity(intent);
        } else {
          Utils.log();
        }
      }
    }
    return true;
  }

  @Override
  public final void onDestroyActionMode(ActionMode mode) {
    state.onChangeState();
    // An empty array resets the catalog's remembered checked state.
    LinksHolder.getInstance().setGalleryItemsChecked(new SparseBooleanArray(), icatalog );

    Activity context = contextRef.get();
    if(context == null) {
      Utils.log();
      return;
    }
    // A new adapter and an OnGalleryItemClick listener replace the selection listener, so taps act
    // normally again.
    gaGridView.setAdapter(new ImageAdapter(icatalog, context) );
    gaGridView.setOnItemClickListener(new OnGalleryItemClick(icatalog, context) );
  }
}
