/*
 * Tests FileCache's size bookkeeping against the records DataBaseSqlite keeps. The @Before hook
 * resets the stores and initialises the database before the cache. It then waits up to 20 s for
 * clear to call back, so each test starts with an empty cache. The eviction test calls that hook
 * again at its end. One test checks the thumbnails the main screen downloads; the other writes
 * large files to force eviction.
 */
package com.braneno.goodfonandroid.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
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
		TestUtils.resetStores();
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
					// Sizes are in kB, computed as length >> 10: for example, 20480 bytes gives
					// 20. A set is used because records are keyed by size, so two thumbnails of
					// the same size count once.
					sizes.add((int) (file.length() >> 10));
					bytes += file.length();
				}
			}
			// The record keys must equal the sizes on disk, and the cache total must equal all the
			// bytes shifted to kB. Summing the bytes before shifting avoids rounding each file
			// down separately.
			return !sizes.isEmpty() && sizes.equals(DataBaseSqlite.getInstance().getFileCacheRecords().keySet())
					&& cache.getCurrentCacheSize() == bytes >> 10;
		});
	}

	/**
	 * The names of the records of files in that folder (getFileCacheRecords keeps one file a size; an
	 * earlier test's late thumbnail may add a record of its own).
	 */
	private static Set<String> recordedNames(final File dir) {
		// The raw table is read directly, so files of repeated sizes, which getFileCacheRecords
		// folds together, still appear under separate names.
		final String path = RuntimeEnvironment.getApplication().getDatabasePath("db_goodfon").getPath();
		final Set<String> names = new TreeSet<String>();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select filename from t_file_cache", null)) {
			while (c.moveToNext()) {
				// Only names under the given folder count.
				if (c.getString(0).startsWith(dir.getPath())) {
					names.add(c.getString(0));
				}
			}
		}
		return names;
	}

	/**
	 * 10, 10 and 15 MB, then 30 MB against the 50 MB limit: the smallest go, with their records,
	 * until the folder fits; the files left keep theirs, also where sizes repeat.
	 */
	@Test
	public void overTheLimitFilesGoSmallestFirst() throws Exception {
		final int[] megabytes = { 10, 10, 15, 30 };
		final File[] files = new File[megabytes.length];
		for (int i = 0; i < files.length; i++) {
			final ItemInfo ii = new ItemInfo();
			// Each index gives a different URL and therefore a separate cache file.
			ii.url_small = "http://img1.goodfon.ru/image/" + i + "-300x188.jpg";
			files[i] = FileCache.getInstance().get(ii, ItemLoadState.small_thumb);
			try (RandomAccessFile out = new RandomAccessFile(files[i], "rw")) {
				// megabytes[i] << 20 sets the length in bytes: for example, 15 << 20 = 15728640.
				// put then receives that size in kB, 15360.
				out.setLength(megabytes[i] << 20);
			}
			FileCache.getInstance().put(files[i], (int) (files[i].length() >> 10));
		}
		// Adding the 30 MB file brings the total to 65 MB, over the 50 MB limit. Dropping both 10
		// MB files leaves 45 MB, so the 15 MB and 30 MB files remain, together with their records.
		assertFalse(files[0].exists());
		assertFalse(files[1].exists());
		assertTrue(files[2].exists());
		assertEquals(new TreeSet<String>(Arrays.asList(files[2].getAbsolutePath(), files[3].getAbsolutePath())),
				recordedNames(files[0].getParentFile()));
		emptyCache();
	}
}
