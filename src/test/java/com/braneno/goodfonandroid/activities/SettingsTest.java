/*
 * Changes four preferences through the settings screen and checks that a main screen built
 * afterwards follows them: start site, comment display, column width and goodfon's NSFW content.
 * LinksHolder is a singleton, so a sort chosen in a test would carry into later tests. The @After
 * hook puts the sort index back to 0.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Display;
import android.view.View;
import android.widget.GridView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void newestFirstAgain() {
		LinksHolder.getInstance().setIsort(0);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsApplyAtNextStart() throws Exception {
		TestUtils.startSites();
		TestUtils.resetStores();
		// The sort is also reset before the preferences change, so the first load uses sort 0.
		LinksHolder.getInstance().setIsort(0);
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("goodfon_nsfw")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("show_comments")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("size")).setChecked(false);
		((ListPreference) settings.findPreference("application_source_on_start")).setValue(String.valueOf(SitesManager.Site.badfon.ordinal()));

		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		final LinksHolder links = LinksHolder.getInstance();
		assertEquals(SitesManager.Site.badfon, activity.spinnerSiteSelect.getSelectedItem());
		TestUtils.waitUntil(() -> links.getSize(0) > 0);
		assertEquals(SitesManager.Site.badfon.ordinal(), links.getItemInfo(0, 0).site_id);
		assertFalse(links.isShowComments());
		final Display display = activity.getWindowManager().getDefaultDisplay();
		// With the size box unchecked, the grid's column width is a quarter of the display's
		// shorter side. For example, a 480x800 display gives 480 >> 2 = 120.
		final int columnWidth = Math.min(display.getWidth(), display.getHeight()) >> 2;
		assertEquals(columnWidth, ((GridView) activity.findViewById(R.id.grid_view)).getRequestedColumnWidth());

		// goodfon by votes now shows its NSFW wallpaper first
		activity.spinnerSiteSelect.setSelection(SitesManager.Site.goodfon.ordinal());
		final View progress = activity.findViewById(R.id.grid_progress);
		// Switching the site reloads catalog 0. The wait ends only when its first item has site id
		// 0 and the progress bar is hidden, so the assertions don't read the badfon list that is
		// still loaded.
		TestUtils.waitUntil(() -> links.getSize(0) > 0 && links.getItemInfo(0, 0).site_id == 0
				&& progress.getVisibility() != View.VISIBLE);
		// Navigation item 1 selects another sort. After the reload, the first sid and the NSFW
		// flag are checked.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		TestUtils.waitUntil(() -> links.getSize(0) > 0 && progress.getVisibility() != View.VISIBLE);
		assertEquals("1013", links.getItemInfo(0, 0).sid);
		assertTrue(links.isNsfwEnabled());
	}
}
