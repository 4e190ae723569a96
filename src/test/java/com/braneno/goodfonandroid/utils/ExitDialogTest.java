/*
 * Tests the main activity's exit dialog: its two checkable choices, the cache size shown in the
 * first one, and what confirming does. The test seeds one 4096-byte cached file and confirms with
 * both choices checked. It expects the cache files and records to be cleared, the activity to
 * finish, and the process to be killed only once clearing ends. It then unchecks the second choice
 * and confirms again, expecting the stored choices to come back in the next dialog with a cache
 * size of 0 and no kill.
 */
package com.braneno.goodfonandroid.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

	/** Opens the exit dialog from the main menu; checks its choices and the cache size shown. */
	private static AlertDialog openExit(final GoodFonActivityMain activity, final boolean... checked) {
		shadowOf(activity).clickMenuItem(R.id.main_menu_exit);
		// Idling the main looper runs the posted menu work, so the dialog exists before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final ListView list = dialog.getListView();
		assertArrayEquals(checked, new boolean[] {list.isItemChecked(0), list.isItemChecked(1)});
		// The size in the label is compared with the cache size at the moment of the check, so
		// after clearing it must read 0.
		assertTrue(list.getAdapter().getItem(0).toString()
				.endsWith("( " + FileCache.getInstance().getCurrentCacheSize() + " kBytes )"));
		return dialog;
	}

	@Test
	public void clearCacheEndProcessAndRememberChoices() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		final ItemInfo ii = new ItemInfo();
		ii.url_small = "http://img1.goodfon.ru/image/1-300x188.jpg";
		final File cached = FileCache.getInstance().get(ii, ItemLoadState.small_thumb);
		// A real 4096-byte file is written and then registered with put(cached, 4), so the cache
		// has a size to show and a file whose removal can be checked.
		Files.write(cached.toPath(), new byte[4096]);
		FileCache.getInstance().put(cached, 4);
		ShadowProcess.clearKilledProcesses();

		// both chosen: the clear runs, and only its end (held back by holding the memory cache) ends the process
		AlertDialog dialog = openExit(activity, true, true);
		synchronized (MemoryCache.getInstance()) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		}
		TestUtils.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(cached.exists());
		assertTrue(DataBaseSqlite.getInstance().getFileCacheRecords().isEmpty());
		assertTrue(activity.isFinishing());

		// the choices are stored and offered next time, with the new size
		ShadowProcess.clearKilledProcesses();
		dialog = openExit(activity, true, true);
		// Clicking item 1 unchecks the second choice, so only the cache choice stays on for this
		// confirm.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		openExit(activity, true, false);
		assertEquals(0, FileCache.getInstance().getCurrentCacheSize());
		// With the second choice off, confirming leaves the process running.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
