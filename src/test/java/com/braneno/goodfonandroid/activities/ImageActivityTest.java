/*
 * Drives the image screen under Robolectric: one test opens an item from the main grid and uses
 * each menu action in turn, the other opens an item whose image cannot be fetched. The first test
 * depends on shared singletons. LinksHolder supplies the item, AuthManager's token is overwritten
 * through reflection, DataBaseSqlite is checked for the apply and favourite lists, and SitesStub
 * reports what the stub site received. Its steps must run in order: the favourite step needs the
 * login that runs just before it, and the goodfon cookies are emptied afterwards.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.AuthManager;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import stubs.SitesStub;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

	@Test
	public void tapOpensTheImageAndItsMenuWorks() throws Exception {
		// External storage is reported as mounted before anything starts, so every later step runs
		// with storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final GoodFonActivityMain main = TestUtils.startMain();
		// Item 1 of catalog 0 is the one that the grid click at position 1 opens. It is taken
		// before the click so it can be compared with the stored lists later.
		final ItemInfo ii = LinksHolder.getInstance().getItemInfo(0, 1);
		// a token that the site refuses: the comments must come from the API after one renewal
		final Field token = AuthManager.class.getDeclaredField("token");
		// The field is private, so reflection has to unlock it before the goodfon AuthManager
		// instance gets the replacement token.
		token.setAccessible(true);
		token.set(AuthManager.getInstance(SitesManager.Site.goodfon), "refused");
		((GridView) main.findViewById(R.id.grid_view)).performItemClick(null, 1, 1);
		// The grid click only records an intent on the main activity's shadow, and Robolectric
		// doesn't launch it. The image activity is therefore built from that intent here.
		final ImageActivity activity = Robolectric.buildActivity(ImageActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final BigSurfaceView surface = (BigSurfaceView) activity.findViewById(R.id.big_image);
		final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.image_progress);
		// The image counts as loaded once the surface has a selection rectangle and the progress
		// bar is gone.
		TestUtils.waitUntil(() -> surface.getSelectionRect() != null && progress.getVisibility() == View.GONE);

		shadowOf(activity).clickMenuItem(R.id.image_menu_set_wallpaper);
		// Setting the wallpaper finishes asynchronously, and a system bitmap on the shadow
		// WallpaperManager marks that it is done. Only after that must the item appear in the
		// apply list.
		TestUtils.waitUntil(() -> shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		assertTrue(DataBaseSqlite.getInstance().getFromApply().contains(ii));

		shadowOf(activity).clickMenuItem(R.id.image_menu_download);
		// Download opens a dialog instead of starting at once, and the test checks only that the
		// dialog is showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The login runnable runs on this thread, so the session exists before the
		// add-to-favourites action is used.
		LoginTask.newLoginRunnable(SitesManager.Site.goodfon, "alice", "goodpass", null).run();
		shadowOf(activity).clickMenuItem(R.id.image_menu_add_fav);
		assertTrue(DataBaseSqlite.getInstance().getFromFav().contains(ii));
		// The local favourites list holds the item at once, while the stub site gets it later. The
		// loop polls up to 200 times at 50 ms, about 10 s, then fails.
		for (int i = 0; !SitesStub.favourites("goodfon", "alice").contains(ii.sid); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
		}
		// Emptying the goodfon cookies once the favourite is confirmed leaves the session without
		// cookies for the comments step and the tests after it.
		LinksHolder.getInstance().setCookies(SitesManager.Site.goodfon, Collections.emptyList());

		shadowOf(activity).clickMenuItem(R.id.image_menu_comments);
		final ListView comments = (ListView) activity.findViewById(R.id.comments_list);
		assertEquals(View.VISIBLE, comments.getVisibility());
		// The comments list must be visible and hold exactly these three rows in this order,
		// joined as TestUtils.commentRows renders them.
		assertEquals("0 petr 2013-05-20 18:45:00 5 Great car & great colour\n"
				+ "1 anna 2013-05-20 19:05:00 2 Which model is it?\n"
				+ "2 petr 2013-05-20 19:30:00 0 Nobody knows.\n", TestUtils.commentRows(comments.getAdapter()));

		shadowOf(activity).clickMenuItem(R.id.image_menu_site);
		// The site action starts an activity whose data string is the item's site URL.
		assertEquals(ii.url_site, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * A wallpaper that the site no longer has: its download fails, and the progress ends.
	 */
	@Test
	public void imageThatFailsToLoadEndsItsProgress() throws Exception {
		// Only the sites are started here, not the main screen, so the item is put into catalog 5
		// by hand.
		TestUtils.startSites();
		final ItemInfo gone = new ItemInfo();
		gone.sid = "9999";
		gone.sizes = "1920x1080";
		gone.url_small = "http://img1.goodfon.ru/wallpaper/previews/9999.jpg";
		gone.url_big = "http://img1.goodfon.ru/image/9999-1920x1080.jpg";
		// Appending to catalog 5 makes the item the last entry, which is why the position extra is
		// the catalog size minus one.
		LinksHolder.getInstance().addItems(Collections.singletonList(gone), 5);
		final ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, new Intent()
				.putExtra("catalog", 5).putExtra("position", LinksHolder.getInstance().getSize(5) - 1)).setup().get();
		final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.image_progress);
		// The wait needs both a tag on the progress bar and the bar hidden. Afterwards, the null
		// selection rectangle shows that no image reached the surface.
		TestUtils.waitUntil(() -> progress.getTag() != null && progress.getVisibility() == View.GONE);
		assertNull(((BigSurfaceView) activity.findViewById(R.id.big_image)).getSelectionRect());
	}
}
