/*
 * Checks the size helpers of SitesManager on items whose original is 1920x1200, for goodfon and
 * for wallbase. item builds an ItemInfo for a site with sid 1005 and a url_original that holds the
 * site and that size.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;

import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;

import org.junit.Test;

public class SitesManagerTest {

	private static ItemInfo item(final Site site) {
		final ItemInfo ii = new ItemInfo();
		ii.site_id = site.ordinal();
		ii.sid = "1005";
		ii.sizes = "1920x1200";
		ii.url_original = "http://img2." + site + ".ru/image/1005-1920x1200.jpg";
		return ii;
	}

	/**
	 * goodfon and badfon take the chosen size, each side clipped to the picture; the other sites keep theirs.
	 */
	@Test
	public void sizesUrlsAndFileNames() {
		final ItemInfo goodfon = item(Site.goodfon);
		assertEquals("1280x1600", SitesManager.getPossibleSizes(goodfon, "1280x1600"));
		// The size string stays 1280x1600, but the URL clips the height to the original's 1200,
		// giving 1280x1200.
		assertEquals("http://img2.goodfon.ru/image/1005-1280x1200.jpg", SitesManager.getUrlForSizes(goodfon, "1280x1600"));
		// Asking for the original size gives url_original unchanged.
		assertEquals(goodfon.url_original, SitesManager.getUrlForSizes(goodfon, "1920x1200"));
		assertEquals("goodfon_1005-800x600.jpg", SitesManager.getFileNameForSize(goodfon, "800x600"));
		goodfon.imageType = ItemInfo.ImageType.gif;
		// The gif image type changes only the file extension.
		assertEquals("goodfon_1005-800x600.gif", SitesManager.getFileNameForSize(goodfon, "800x600"));
		final ItemInfo wallbase = item(Site.wallbase);
		// wallbase keeps 1920x1200 in all three results, whatever size is asked for.
		assertEquals("1920x1200", SitesManager.getPossibleSizes(wallbase, "800x600"));
		assertEquals(wallbase.url_original, SitesManager.getUrlForSizes(wallbase, "800x600"));
		assertEquals("wallbase_1005-1920x1200.jpg", SitesManager.getFileNameForSize(wallbase, "800x600"));
	}
}
