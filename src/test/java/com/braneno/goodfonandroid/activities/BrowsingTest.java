/*
 * Each test builds the main screen anew and drives it through the grid's scroll listener, the
 * action bar navigation, the search view, the site spinner and the navigation list. waitUntil
 * idles the paused main looper until the grid's adapter holds the expected wallpaper ids. setUp
 * starts the sites and clears the stores, LinksHolder's sort and its filter. tearDown waits for
 * the loading bar to hide before destroying the activity. The helpers read ids from the adapter,
 * so assertions compare item order rather than anything drawn.
 */
package com.braneno.goodfonandroid.activities;

import static com.braneno.goodfonandroid.TestUtils.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.fragments.CategoryGridFragment;
import com.braneno.goodfonandroid.fragments.MainFragment;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The browsing jobs against the sites' stand-in (stubs/sites.tsv): goodfon lists 21 wallpapers
 * without NSFW, badfon 15.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
	/**
	 * Kept so tearDown can pause, stop and destroy the same activity that start built.
	 */
	private ActivityController<GoodFonActivityMain> controller;
	private GoodFonActivityMain activity;

	@Before
	public void setUp() throws Exception {
		TestUtils.startSites();
		// the stores and LinksHolder outlive a test
		TestUtils.resetStores();
		// LinksHolder is a singleton kept between tests, so sort 0 and an empty filter are set
		// again to give every test the same first listing.
		LinksHolder.getInstance().setIsort(0);
		LinksHolder.getInstance().setFilter("");
	}

	/**
	 * A page still loading, or a grid still laid out, would add to the next test's LinksHolder.
	 */
	@After
	public void tearDown() throws InterruptedException {
		waitUntil(() -> !loading());
		controller.pause().stop().destroy();
	}

	private boolean loading() {
		final View progress = activity.findViewById(R.id.grid_progress);
		// A missing progress view counts as not loading.
		return progress != null && progress.getVisibility() == View.VISIBLE;
	}

	private void start(final int items) throws InterruptedException {
		controller = Robolectric.buildActivity(GoodFonActivityMain.class).setup();
		activity = controller.get();
		// Waits for an exact count. For start(0), sids() is already empty after the first idle, so
		// it returns at once.
		waitUntil(() -> sids().size() == items);
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.grid_view);
	}

	private List<String> sids() {
		final GridView grid = grid();
		final List<String> sids = new ArrayList<>();
		// A null grid or adapter gives an empty list instead of an exception, so waitUntil can
		// keep polling while fragments are swapped.
		for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getCount(); i++) {
			sids.add(((ItemInfo) grid.getItemAtPosition(i)).sid);
		}
		return sids;
	}

	private void scrollToEnd() {
		final GridView grid = grid();
		// Calls the listener directly with first visible 0 and visible and total both equal to the
		// count, which reads as the last item being on screen; nothing actually scrolls.
		shadowOf(grid).getOnScrollListener().onScroll(grid, 0, grid.getCount(), grid.getCount());
	}

	private void search(final String text) throws InterruptedException {
		// Clicking the search button expands the view; setQuery with submit true then sends the
		// text as a search.
		GoodFonActivityMain.searchView.findViewById(com.actionbarsherlock.R.id.abs__search_button).performClick();
		GoodFonActivityMain.searchView.setQuery(text, true);
		// Returns only once catalog 1 is current and the grid holds some items.
		waitUntil(() -> LinksHolder.getInstance().getCatalog() == 1 && !sids().isEmpty());
	}

	private void selectSite(final Site site) {
		// The spinner's positions follow Site's declaration order, so the ordinal picks the entry;
		// the idle delivers the selection callback.
		activity.spinnerSiteSelect.setSelection(site.ordinal());
		shadowOf(activity.getMainLooper()).idle();
	}

	/** Opens the category grid from the navigation list and taps the category of that catalog. */
	private void showCategory(final int catalog) {
		// Navigation item 1 opens the category grid, as the next assertion checks.
		shadowOf((ListView) activity.findViewById(R.id.navigation_list)).performItemClick(1);
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CategoryGridFragment);
		// The grid position is the catalog minus 2, so catalog 16 is position 14.
		shadowOf(grid()).performItemClick(catalog - 2);
	}

	@Test
	public void scrollLoadsNextPageAndSortReloads() throws Exception {
		// the first page does not fill the screen: the grid asks for the second at once
		start(20);
		// Id 1013 is not among the first 13 ids shown.
		assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009", "1010", "1011",
				"1012", "1014"), sids().subList(0, 13));
		// Reaching the end adds one more item, bringing the grid from 20 to 21 with 1024 last.
		scrollToEnd();
		waitUntil(() -> sids().size() == 21);
		assertEquals("1024", sids().get(20));
		// Navigation item 1 reloads the listing in another order, again with 20 items.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		waitUntil(() -> sids().size() == 20);
		assertEquals(List.of("1011", "1007", "1020", "1002", "1016"), sids().subList(0, 5));
	}

	@Test
	public void searchShowsMatchesOnly() throws Exception {
		start(20);
		search("car");
		assertEquals("Search", activity.getSupportActionBar().getTitle());
		final MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
		// An empty submit returns false and leaves the filter "car" in place.
		assertFalse(fragment.onQueryTextSubmit(""));
		assertEquals("car", LinksHolder.getInstance().getFilter());
		assertEquals(List.of("1002", "1010", "1021"), sids());
		shadowOf(activity).clickMenuItem(R.id.main_menu_color_search);
		// the first colour is red
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The colour result holds 1014, which was not a car match, so the colour search replaces
		// the text results instead of narrowing them.
		waitUntil(() -> sids().equals(List.of("1002", "1014")));
	}

	@Test
	public void siteListSwitchesSite() throws Exception {
		start(20);
		selectSite(Site.badfon);
		waitUntil(() -> sids().size() == 15);
		// The first badfon item's thumbnail address shows that the listing now comes from badfon.
		assertEquals("http://img1.badfon.ru/wallpaper/previews/2001-s.jpg", ((ItemInfo) grid().getItemAtPosition(0)).url_small);
		final View cell = grid().getAdapter().getView(0, null, grid());
		// A freshly made cell is polled until its thumbnail drawable arrives, so badfon's image
		// loading is exercised as well.
		waitUntil(() -> ((ImageView) cell.findViewById(R.id.image)).getDrawable() != null);
		// The colour search menu is visible for badfon and hidden again for wallbase.
		assertTrue(activity.colorSearchMenu.isVisible());
		// wallbase has no links downloader: an empty grid
		selectSite(Site.wallbase);
		waitUntil(() -> !loading());
		assertTrue(sids().isEmpty());
		assertFalse(activity.colorSearchMenu.isVisible());
	}

	@Test
	public void categoryShowsItsWallpapersAndBackReturns() throws Exception {
		start(20);
		showCategory(16);
		waitUntil(() -> sids().equals(List.of("1002", "1010", "1021")));
		assertEquals("Cars", activity.getSupportActionBar().getTitle());
		// the first back opens the panel, the second leaves the category
		activity.onBackPressed();
		assertTrue(activity.isActionsShown());
		activity.onBackPressed();
		// The idle lets the back transaction run before the fragment is checked.
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CategoryGridFragment);
		assertEquals("Categories", activity.getSupportActionBar().getTitle());
		selectSite(Site.badfon);
		waitUntil(() -> sids().size() == 15);
		showCategory(16);
		// Badfon's category 16 lists 2002 and 2009, unlike goodfon's three.
		waitUntil(() -> sids().equals(List.of("2002", "2009")));
		// leaving the category's wallpapers for another section keeps that section's bar
		shadowOf((ListView) activity.findViewById(R.id.navigation_list)).performItemClick(2);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("Saved", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void noConnectionShowsHintAndTapRetries() throws Exception {
		final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app treats itself as disconnected and shows the no-connection
		// image instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		start(0);
		final ImageView hint = (ImageView) activity.findViewById(R.id.noConnectionImage);
		waitUntil(() -> hint.getVisibility() == View.VISIBLE);
		assertTrue(activity.isActionsShown());
		// The connected Wi-Fi network is set before the tap, so the retry finds a connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		hint.performClick();
		waitUntil(() -> sids().size() == 20);
		assertEquals(View.GONE, hint.getVisibility());
		// After the retry loads, the hint is gone and the panel is closed.
		assertFalse(activity.isActionsShown());
	}

	/**
	 * A catalog shown again goes on from its last page; a page past the end leaves the count.
	 */
	@Test
	public void pageCountKeptPerCatalog() throws Exception {
		start(20);
		search("car");
		// Navigation item 0 leaves the search for the main listing, which shows 20 items again.
		shadowOf((ListView) activity.findViewById(R.id.navigation_list)).performItemClick(0);
		waitUntil(() -> sids().size() == 20);
		scrollToEnd();
		waitUntil(() -> sids().size() == 21);
		assertEquals("1024", sids().get(20));
		assertEquals(3, LinksHolder.getInstance().getLastPageLoadedCatalog(0));
		scrollToEnd();
		// Waiting for the progress bar to hide makes sure the extra request has finished before
		// the count is checked.
		waitUntil(() -> !loading());
		assertEquals(3, LinksHolder.getInstance().getLastPageLoadedCatalog(0));
		assertEquals(21, sids().size());
	}
}
