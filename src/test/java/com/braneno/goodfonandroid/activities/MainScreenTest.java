/*
 * Checks the main screen as it first comes up, with no preparation. The content frame must hold a
 * MainFragment, and the action bar must use list navigation with one entry per sort order. Goodfon
 * must be the selected site, and the navigation list must have six entries.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.fragments.MainFragment;
import com.braneno.goodfonandroid.sites.SitesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startShowsAllSection() {
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
		final ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		// The bar's entry count is compared with the activity's own sort-order adapter, not a
		// fixed number.
		assertEquals(activity.listSortOrder.getCount(), bar.getNavigationItemCount());
		assertEquals(SitesManager.Site.goodfon, activity.spinnerSiteSelect.getSelectedItem());
		assertEquals(6, ((ListView) activity.findViewById(R.id.navigation_list)).getCount());
	}
}
