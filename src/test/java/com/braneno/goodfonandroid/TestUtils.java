package com.braneno.goodfonandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.actionbarsherlock.view.ActionMode;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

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

	/**
	 * Starts the stand-in and the main screen, and waits for its grid's first page.
	 */
	public static GoodFonActivityMain startMain() throws Exception {
		startSites();
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		waitUntil(() -> grid.getCount() > 0);
		return activity;
	}

	/**
	 * The action mode ActionBarSherlock started last (kept after it ended), or null; its menu's
	 * performIdentifierAction clicks an item.
	 */
	public static ActionMode actionMode(final SherlockFragmentActivity activity) {
		try {
			final Field sherlock = SherlockFragmentActivity.class.getDeclaredField("mSherlock");
			sherlock.setAccessible(true);
			final Object abs = sherlock.get(activity);
			final Field mode = abs.getClass().getDeclaredField("mActionMode");
			mode.setAccessible(true);
			return (ActionMode) mode.get(abs);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The comment rows as shown, one a line: "level user date vote text".
	 */
	public static String commentRows(final ListAdapter adapter) {
		final StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			final View row = adapter.getView(i, null, null);
			rows.append(row.getPaddingLeft() >> 3);
			for (final int id : new int[] { R.id.comment_user, R.id.comment_date, R.id.comment_vote, R.id.comment_text }) {
				rows.append(' ').append(((TextView) row.findViewById(id)).getText().toString().trim());
			}
			rows.append('\n');
		}
		return rows.toString();
	}
}
