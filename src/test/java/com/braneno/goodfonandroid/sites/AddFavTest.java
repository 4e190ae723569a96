/*
 * Checks that adding a favourite reaches a site's stubbed list only after a login, for goodfon,
 * wallbase and deviantart. For each site, cookies are set empty and a first add must leave that
 * user's list unchanged. After LoginTask's runnable runs with the user's password, a second add
 * must append the item's sid at the end.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SitesStub;

@RunWith(RobolectricTestRunner.class)
public class AddFavTest {

	/** Adds the item to the site's favourites as the app does and waits for the request's end. */
	private static void addFav(final ItemInfo item) throws InterruptedException {
		SitesManager.addFavStartTask(item);
		// addFavStartTask returns no handle, so every live thread whose name starts with AddFav is
		// joined to wait for the request.
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("AddFav")) {
				thread.join();
			}
		}
	}

	@Test
	public void siteKeepsFavouriteOfLoggedInUserOnly() throws Exception {
		TestUtils.startSites();
		PreferencesMan.init(RuntimeEnvironment.getApplication());
		// Each row holds the site, the stub's site key, the user name, the password and the sid to
		// add.
		final Object[][] cases = { { Site.goodfon, "goodfon", "alice", "goodpass", "1002" },
				{ Site.wallbase, "wallbase", "bob", "wallpass", "501" },
				{ Site.deviantart, "deviantart", "carol", "artpass", "601" } };
		for (final Object[] c : cases) {
			final Site site = (Site) c[0];
			final ItemInfo item = new ItemInfo();
			item.site_id = site.ordinal();
			item.sid = (String) c[4];
			LinksHolder.getInstance().setCookies(site, Collections.emptyList());
			final int before = SitesStub.favourites((String) c[1], (String) c[2]).size();
			addFav(item);
			assertEquals(before, SitesStub.favourites((String) c[1], (String) c[2]).size());
			// The runnable runs on the test thread, so the login is complete before the second
			// add.
			LoginTask.newLoginRunnable(site, (String) c[2], (String) c[3], null).run();
			addFav(item);
			final List<String> favourites = SitesStub.favourites((String) c[1], (String) c[2]);
			assertEquals(before + 1, favourites.size());
			assertEquals(item.sid, favourites.get(before));
		}
	}
}
