/*
 * Drives the main activity through three navigation sections, comparing each grid with a database
 * list, then uses the multi-selection action mode on the section backed by getFromIndex. Two items
 * from list 0 of LinksHolder are written to the database and to favourites, and their saved files
 * are removed, so every section has known rows. The action mode then opens a site page, brings the
 * saved files back after a confirmation dialog, and deletes the whole selection, leaving the grid
 * and the index empty.
 */
package com.braneno.goodfonandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.listeners.OnGalleryItemClick;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseGridFragmentTest {

	/**
	 * Shows the section at that place of the navigation list and returns its grid.
	 */
	private static GridView show(final GoodFonActivityMain activity, final int section) {
		((ListView) activity.findViewById(R.id.navigation_list)).performItemClick(null, section, section);
		// Runs the work the click queued on the main looper, such as a fragment change, before the
		// content fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.content).getView()
				.findViewById(R.id.grid_view);
	}

	@Test
	public void listsShowTheDatabaseAndTheSelectionActsOnThem() throws Exception {
		// Saved files of FileCache are deleted and awaited below, so external storage is reported
		// as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final GoodFonActivityMain activity = TestUtils.startMain();
		final DataBaseSqlite db = DataBaseSqlite.getInstance();
		final List<ItemInfo> items = Arrays.asList(LinksHolder.getInstance().getItemInfo(0, 3),
				LinksHolder.getInstance().getItemInfo(0, 4));
		for (final ItemInfo ii : items) {
			// Each item goes through changeItem and then addApplyLast. Its saved file is deleted
			// so the later menu step can be seen recreating it.
			db.changeItem(ii, 666);
			db.addApplyLast();
			FileCache.getInstance().getSavedFile(ii.filename_original).delete();
		}
		db.putToFavs(items);
		// Sections 3 and 4 are compared by count only. Section 2 also has its first item checked,
		// so its order must match getFromIndex.
		assertEquals(db.getFromApply().size(), show(activity, 3).getCount());
		assertEquals(db.getFromFav().size(), show(activity, 4).getCount());
		final GridView grid = show(activity, 2);
		final List<ItemInfo> saved = db.getFromIndex();
		assertEquals(saved.size(), grid.getCount());
		assertEquals(saved.get(0), grid.getAdapter().getItem(0));

		// The long press on position 0 starts the selection and taps on every other position add
		// to it, so the delete below empties the whole grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		for (int i = 1; i < grid.getCount(); i++) {
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		}
		final Menu menu = TestUtils.actionMode(activity).getMenu();
		menu.performIdentifierAction(R.id.menu_site, 0);
		// The first saved item is the long-pressed one, so its url_site is the data of the started
		// activity.
		assertEquals(saved.get(0).url_site, shadowOf(activity).getNextStartedActivity().getDataString());
		menu.performIdentifierAction(R.id.menu_original, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirmed action finishes later, so each saved file is polled until it exists again.
		for (final ItemInfo ii : items) {
			TestUtils.waitUntil(FileCache.getInstance().getSavedFile(ii.filename_original)::exists);
		}

		menu.performIdentifierAction(R.id.actionmode_delete, 0);
		assertEquals(0, grid.getCount());
		assertTrue(grid.getOnItemClickListener() instanceof OnGalleryItemClick);
		assertTrue(db.getFromIndex().isEmpty());
	}
}
