package com.braneno.goodfonandroid.services.autobundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternetLoadStateBundleTest {

	/**
	 * Ten wallpapers a page; pages 0 and 1 are both the first page, so at its end the next page brings
	 * nothing new and one of the ten held items is taken instead.
	 */
	@Test
	public void pagesOnDroppingRepeatsAndKeepsOrderAcrossRuns() throws Exception {
		TestUtils.resetStores();
		TestUtils.startSites();
		final Context context = RuntimeEnvironment.getApplication();
		PreferencesMan.init(context);
		DataBaseSqlite.init(context);
		FileCache.init(context);
		final AutoChangeService.DownloadOptions dopts = new AutoChangeService.DownloadOptions(0, 0,
				SitesManager.Site.goodfon, "", false, 0, "");
		StateBundle bundle = StateBundle.create(context, dopts);
		bundle.reInit();
		final Set<String> shown = new HashSet<String>();
		final Set<String> held = new HashSet<String>();
		for (int run = 0; run < 12; run++) {
			if (run == 11) {
				// a later run reads the held items back from the database
				bundle = StateBundle.create(context, dopts);
			}
			for (final ItemInfo ii : DataBaseSqlite.getInstance().getFromAutoItems()) {
				held.add(FileCache.getInstance().get(ii, ItemLoadState.original_size).getName());
			}
			final String name = bundle.getItem().getName();
			assertTrue(name, run == 9 ? held.contains(name) : shown.add(name));
			bundle.nextPosition();
			bundle.save();
		}
		assertEquals(2, bundle.getPage());
		assertEquals(20, DataBaseSqlite.getInstance().getFromAutoItems().size());
	}
}
