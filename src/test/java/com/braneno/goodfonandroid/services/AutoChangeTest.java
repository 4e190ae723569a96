/*
 * Follows the automatic wallpaper change from the options menu to the service. The menu item arms
 * or cancels the alarm, and the alarm's saved intent is handed to AutoChangeService as the alarm
 * would hand it. Three sources are covered: the goodfon catalog with a stored login, a folder
 * shown in the SD-card section, and favourites, which are taken only while a network is reported.
 * setUp resets the stores before each test so state from another test does not carry over.
 */
package com.braneno.goodfonandroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoChangeTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() throws ReflectiveOperationException {
		TestUtils.resetStores();
	}

	/**
	 * What the alarm does: AutoChangeService handles its intent; true when a wallpaper was set.
	 */
	private boolean runService() {
		// The intent is read back from the alarm's PendingIntent, so the menu must have armed the
		// alarm first; otherwise peekNextScheduledAlarm returns null.
		final Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		final ServiceController<AutoChangeService> controller = Robolectric.buildService(AutoChangeService.class, intent);
		// onHandleIntent is called directly on the created service, so its work runs on the test
		// thread and is done when the call returns.
		controller.create().get().onHandleIntent(intent);
		controller.destroy();
		// The system bitmap stays set within a test, so false means no wallpaper has been set by
		// any run so far.
		return shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null;
	}

	private static void switchAutoChange(final GoodFonActivityMain activity) {
		final MenuItem item = TestUtils.optionsMenu(activity).findItem(R.id.main_menu_auto_change);
		// The same item toggles: the first selection arms the alarm and a second one cancels it.
		activity.onOptionsItemSelected(item);
	}

	@Test
	public void menuArmsAlarmWhoseServiceLogsInAndGoesThroughCatalog() throws Exception {
		TestUtils.startSites();
		prefs.edit().putString("prefs_username_GoodFon", "alice").putString("prefs_password_GoodFon", "goodpass").commit();
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		switchAutoChange(activity);
		assertEquals(0, prefs.getInt("auto_menu_position", -1));
		assertEquals(3600000, alarms.peekNextScheduledAlarm().interval);

		// Without a stored session the service has to log in with the stored name and password,
		// and the test then finds a new session saved.
		prefs.edit().remove("uid_goodfon_session").commit();
		// The first run's result is not checked; only the second must set a wallpaper.
		runService();
		assertTrue(runService());
		assertFalse(prefs.getString("uid_goodfon_session", "").isEmpty());
		// After these two runs the position is 2 and ten catalog items are held.
		assertEquals(2, prefs.getInt("auto_last_position", 0));
		assertEquals(10, DataBaseSqlite.getInstance().getFromAutoItems().size());

		switchAutoChange(activity);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void menuTakesShownSdFolderAndServiceGoesRoundIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		// The folder of saved files is the one the SD-card section opens at; two 64x48 PNGs are
		// written there.
		final File folder = FileCache.getInstance().getSavedFile("a.png").getParentFile();
		for (final String name : new String[] { "a.png", "b.png" }) {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
		}
		final ListView navigation = (ListView) activity.findViewById(R.id.navigation_list);
		navigation.performItemClick(null, 5, 5);
		TestUtils.waitUntil(() -> true);
		switchAutoChange(activity);
		// Switching while the SD-card section is shown stores the absolute path of that folder as
		// the source.
		assertEquals(folder.getAbsolutePath(), prefs.getString("auto_foldername", ""));

		runService();
		assertTrue(runService());
		// Two runs over two pictures leave the position at 0, so it wraps back to the start.
		assertEquals(0, prefs.getInt("auto_last_position", -1));
	}

	@Test
	public void serviceTakesFavouritesOnlyOnline() throws Exception {
		TestUtils.startSites();
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		// One goodfon item from page 1 is put into favourites, and section 4, which lists them, is
		// opened before the menu is switched.
		DataBaseSqlite.getInstance().putToFavs(Collections.singletonList(LinksDownloader.createLinksDownloader(
				SitesManager.Site.goodfon, 1, 0, "", 0, false).downloadLinks().get(0)));
		final ListView navigation = (ListView) activity.findViewById(R.id.navigation_list);
		navigation.performItemClick(null, 4, 4);
		TestUtils.waitUntil(() -> true);
		switchAutoChange(activity);

		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the run sets nothing but still stores a last change time.
		// Restoring the saved NetworkInfo lets the next run succeed.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(runService());
		assertTrue(PreferencesMan.getLastTimeChanged(context) > 0);
		shadowOf(cm).setActiveNetworkInfo(online);
		assertTrue(runService());
	}
}
