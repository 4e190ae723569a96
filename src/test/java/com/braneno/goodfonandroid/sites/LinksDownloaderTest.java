/*
 * Checks the ItemInfo lists that LinksDownloader builds for badfon and goodfon from the stubbed
 * sites started in setUp. It checks the fields of one item and the sids of whole pages for a given
 * catalog, filter, sort and nsfw flag. sids and tags join values with spaces, so a whole page or
 * tag list is compared as one string.
 */
package com.braneno.goodfonandroid.sites;

import static com.braneno.goodfonandroid.sites.LinksDownloader.createLinksDownloader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lists of both sites as LinksDownloaderAsync asks for them (catalogs: 16 cars, 25 nature, 36
 * erotic; sorts: 1 votes, 2 downloads), against stubs/sites.tsv.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksDownloaderTest {

	@Before
	public void setUp() throws Exception {
		TestUtils.startSites();
	}

	private static String sids(final Site site, final int page, final int catalog, final String filter, final int isort,
			final boolean nsfw) {
		// Arguments go in the order site, page, catalog, filter, sort, nsfw.
		return createLinksDownloader(site, page, catalog, filter, isort, nsfw).downloadLinks().stream()
				.map(ii -> ii.sid).collect(Collectors.joining(" "));
	}

	private static String tags(final ItemInfo ii) {
		return Stream.of(ii.tags).map(t -> t.name).collect(Collectors.joining(" "));
	}

	@Test
	public void badfonIndexPages() {
		final List<ItemInfo> nature = createLinksDownloader(Site.badfon, 1, 25, "", 1, false).downloadLinks();
		final ItemInfo ii = nature.get(1);
		assertEquals("2001", ii.sid);
		assertEquals("http://www.badfon.ru/wallpaper/2001.html", ii.url_site);
		assertEquals("http://img1.badfon.ru/wallpaper/previews/2001-s.jpg", ii.url_small);
		assertEquals("http://img1.badfon.ru/wallpaper/previews/2001-w.jpg", ii.url_thumb_big);
		// the server and the sid, for ImageParserBadfon
		assertEquals("img1", ii.filename_wall);
		assertEquals("2001", ii.url_big);
		assertEquals("nature", ii.catalog_name);
		assertEquals("fern green macro", tags(ii));
		// The page follows the sort, not sid order, so 2008 comes before 2001.
		assertEquals("2008 2001 2016", sids(Site.badfon, 1, 25, "", 1, false));
		// Catalog 0, sort 0 and an empty filter give the plain list, whose page 2 holds 2012 to
		// 2016.
		assertEquals("2012 2013 2014 2015 2016", sids(Site.badfon, 2, 0, "", 0, false));
		// badfon searches with goodfon's api
		assertEquals("1002 1010 1021", sids(Site.badfon, 1, 1, "car", 0, false));
	}

	@Test
	public void goodfonApiItems() {
		final ItemInfo ii = createLinksDownloader(Site.goodfon, 1, 36, "", 2, true).downloadLinks().get(0);
		assertEquals(Site.goodfon.ordinal(), ii.site_id);
		assertEquals("1013", ii.sid);
		assertEquals("1920x1080", ii.sizes);
		// Each image URL is the sid, a dash and a size, for example 1013 at 300x188 for the small
		// one. url_big equals url_original.
		assertEquals("http://img1.goodfon.ru/image/1013-300x188.jpg", ii.url_small);
		assertEquals("http://img1.goodfon.ru/image/1013-600x375.jpg", ii.url_thumb_big);
		assertEquals("http://img1.goodfon.ru/image/1013-1920x1080.jpg", ii.url_original);
		assertEquals(ii.url_original, ii.url_big);
		assertEquals("http://www.goodfon.ru/wallpaper.php?id=1013", ii.url_site);
		// The saved name is the site name, an underscore and the last part of url_original.
		assertEquals("goodfon_1013-1920x1080.jpg", ii.filename_original);
		assertEquals("erotic", ii.catalog_name);
		assertEquals("girl dress model", tags(ii));
		assertEquals("1013 1018 1023", sids(Site.goodfon, 1, 36, "", 2, true));
		// With nsfw off, the same erotic listing is empty.
		assertTrue(sids(Site.goodfon, 1, 36, "", 2, false).isEmpty());
		// ten a page, counted from 1
		assertEquals("1024", sids(Site.goodfon, 3, 0, "", 0, false));
		// Without nsfw, page 3 holds only 1024; with nsfw it holds 1021 to 1024.
		assertEquals("1021 1022 1023 1024", sids(Site.goodfon, 3, 0, "", 0, true));
	}
}
