package com.braneno.goodfonandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.PreferencesMan;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.SitesStub;

/**
 * Starts the sites' stand-in, waits for the app's worker threads, whose results come back
 * through Robolectric's paused main looper, and gives tests a fresh start of the app's stores.
 */
public final class TestUtils {

	private TestUtils() {
	}

	public static void startSites() throws Exception {
		SitesStub.start();
	}

	/**
	 * Forgets the preferences, database and file cache that an earlier test of this JVM set up on
	 * its own application, so the next init takes this test's.
	 */
	public static void resetStores() throws ReflectiveOperationException {
		for (final Class<?> store : new Class<?>[] { PreferencesMan.class, DataBaseSqlite.class, FileCache.class }) {
			final Field instance = store.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * The screen's options menu as its onCreateOptionsMenu makes it; pass its items to
	 * onOptionsItemSelected.
	 */
	public static Menu optionsMenu(final SherlockFragmentActivity activity) {
		final Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Idles the main looper until the condition holds, failing after 20 seconds.
	 */
	public static void waitUntil(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
