/*
 * Checks the long-press action mode of the main wallpaper grid. It covers VK sharing by link and
 * by photo, setting the desktop wallpaper, and which entries are enabled for a Gif or a Video
 * item. It also checks the VK link and original URL of a badfon item once the site spinner is
 * switched. Every action starts from its own long press, and actions that finish later are awaited
 * by polling for the toast they show.
 */
package com.braneno.goodfonandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.PictureType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

	/**
	 * Long presses the first wallpaper; returns the menu of the action mode that opens once it is parsed.
	 */
	private static Menu longPress(final GoodFonActivityMain activity) throws InterruptedException {
		// Kept so the wait can tell a newly opened mode from an earlier one that actionMode may
		// still return.
		final ActionMode before = TestUtils.actionMode(activity);
		final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		// The view is null, so the listener has to work from the position alone.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		TestUtils.waitUntil(() -> TestUtils.actionMode(activity) != before);
		return TestUtils.actionMode(activity).getMenu();
	}

	private static void assertVkShare(final GoodFonActivityMain activity, final ItemInfo ii) throws Exception {
		longPress(activity).performIdentifierAction(R.id.action_vk_url, 0);
		// url_site is encoded as UTF-8 form data, so for example ':' and '/' turn into %3A and %2F
		// in the expected link.
		assertEquals("http://vk.com/share.php?url=" + URLEncoder.encode(ii.url_site, "UTF-8"),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void longPressSharesToVkAndSetsTheDesktop() throws Exception {
		final GoodFonActivityMain activity = TestUtils.startMain();
		final ItemInfo ii = LinksHolder.getInstance().getItemInfo(0, 0);
		assertVkShare(activity, ii);
		longPress(activity).performIdentifierAction(R.id.action_vk_photo, 0);
		TestUtils.waitUntil(() -> activity.getString(R.string.main_vk_photo_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

		longPress(activity).performIdentifierAction(R.id.action_set_desktop, 0);
		TestUtils.waitUntil(() -> activity.getString(R.string.wallpaper_applied).equals(ShadowToast.getTextOfLatestToast()));
		final Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// bitmapDesktopNewSize is a width-x-height string, so the bitmap's sides are joined the
		// same way. The item must also appear in getFromApply afterwards.
		assertEquals(activity.bitmapDesktopNewSize, wallpaper.getWidth() + "x" + wallpaper.getHeight());
		assertTrue(DataBaseSqlite.getInstance().getFromApply().contains(ii));

		for (final PictureType type : new PictureType[] { PictureType.Gif, PictureType.Video }) {
			// The type is set on the held item itself, and the next long press builds its menu
			// from that item. Gif keeps set_desktop enabled and Video turns it off.
			ii.picture_type_ = type;
			final Menu menu = longPress(activity);
			assertEquals(type == PictureType.Gif, menu.findItem(R.id.action_set_desktop).isEnabled());
			assertFalse(menu.findItem(R.id.action_set_live_wallpaper).isEnabled());
			// Finishing the mode lets the next longPress see a new one.
			TestUtils.actionMode(activity).finish();
		}

		activity.spinnerSiteSelect.setSelection(SitesManager.Site.badfon.ordinal());
		// The wait ends only when list 0 is filled and its first item is from badfon, so items
		// left over from goodfon are never read.
		TestUtils.waitUntil(() -> LinksHolder.getInstance().getSize(0) > 0
				&& SitesManager.getSite(LinksHolder.getInstance().getItemInfo(0, 0)) == SitesManager.Site.badfon);
		final ItemInfo badfon = LinksHolder.getInstance().getItemInfo(0, 0);
		assertVkShare(activity, badfon);
		// For example, sid 2001 with sizes 1920x1080 must give a URL ending in
		// /image/2001-1920x1080.jpg.
		assertTrue(badfon.url_original.endsWith("/image/" + badfon.sid + "-" + badfon.sizes + ".jpg"));
	}
}
