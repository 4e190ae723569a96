package com.braneno.goodfonandroid.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	@Before
	public void emptyCache() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		DataBaseSqlite.init(context);
		FileCache.init(context);
		final CountDownLatch done = new CountDownLatch(1);
		FileCache.getInstance().clear(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** The start's thumbnails are recorded by their size in kB, and the cache size is their total. */
	@Test
	public void downloadedThumbnailsAreRecordedAndCounted() throws Exception {
		TestUtils.startSites();
		Robolectric.buildActivity(GoodFonActivityMain.class).setup();
		final LinksHolder links = LinksHolder.getInstance();
		final FileCache cache = FileCache.getInstance();
		TestUtils.waitUntil(() -> {
			final Set<Integer> sizes = new TreeSet<Integer>();
			long bytes = 0;
			for (int i = 0; i < links.getSize(0); i++) {
				final File file = cache.get(links.getItemInfo(0, i), ItemLoadState.small_thumb);
				if (file.exists()) {
					sizes.add((int) (file.length() >> 10));
					bytes += file.length();
				}
			}
			return !sizes.isEmpty() && sizes.equals(DataBaseSqlite.getInstance().getFileCacheRecords().keySet())
					&& cache.getCurrentCacheSize() == bytes >> 10;
		});
	}

	/** 20, 25 and 30 MB against the 50 MB limit: the smallest go first, with their records. */
	@Test
	public void overTheLimitFilesGoInRecordOrder() throws Exception {
		final File[] files = new File[3];
		for (int i = 0; i < files.length; i++) {
			final ItemInfo ii = new ItemInfo();
			ii.url_small = "http://img1.goodfon.ru/image/" + i + "-300x188.jpg";
			files[i] = FileCache.getInstance().get(ii, ItemLoadState.small_thumb);
			try (RandomAccessFile out = new RandomAccessFile(files[i], "rw")) {
				out.setLength((20 + 5 * i) << 20);
			}
			FileCache.getInstance().put(files[i], (int) (files[i].length() >> 10));
		}
		assertFalse(files[0].exists());
		assertFalse(files[1].exists());
		assertTrue(files[2].exists());
		assertEquals(Collections.singletonMap(30 << 10, files[2].getAbsolutePath()),
				DataBaseSqlite.getInstance().getFileCacheRecords());
		assertEquals(30 << 10, FileCache.getInstance().getCurrentCacheSize());
		emptyCache();
	}
}
