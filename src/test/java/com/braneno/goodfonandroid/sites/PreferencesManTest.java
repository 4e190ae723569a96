/*
 * Checks how PreferencesMan handles stored site logins. getUserPass gives a name and password pair
 * only when both are stored, and badfon reads goodfon's keys. doLogin reports its end through a
 * callback, logging in only when the login switch is on and the site is not yet logged in. logOut
 * sets goodfon's cookies empty after each test, so a login made here does not carry into other
 * tests.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManTest {

	@After
	public void logOut() {
		LinksHolder.getInstance().setCookies(Site.goodfon, Collections.emptyList());
	}

	@Test
	public void userPassNeedsNameAndPasswordAndBadfonSharesGoodfons() {
		final Application app = RuntimeEnvironment.getApplication();
		final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(app);
		pm.edit().putString("prefs_username_GoodFon", "alice").putString("prefs_username_wallbase", "bob")
				.putString("prefs_password_wallbase", "wallpass").putString("prefs_password_deviantart", "artpass").commit();
		// goodfon has a name but no password, and deviantart has a password but no name, so both
		// give null.
		assertNull(PreferencesMan.getUserPass(Site.goodfon, app));
		assertNull(PreferencesMan.getUserPass(Site.deviantart, app));
		pm.edit().putString("prefs_password_GoodFon", "goodpass").putString("prefs_username_flickr", "dan")
				.putString("prefs_password_flickr", "pass").commit();
		// badfon reads goodfon's keys, so it gets alice and goodpass.
		final NameValuePair badfon = PreferencesMan.getUserPass(Site.badfon, app);
		assertEquals("alice", badfon.getName());
		assertEquals("goodpass", badfon.getValue());
		assertEquals("wallpass", PreferencesMan.getUserPass(Site.wallbase, app).getValue());
		// flickr gives null even with both its keys stored.
		assertNull(PreferencesMan.getUserPass(Site.flickr, app));
	}

	@Test
	public void loginIsNeededOnlyWhenSwitchedOnAndNotLoggedIn() throws Exception {
		TestUtils.startSites();
		PreferencesMan.init(RuntimeEnvironment.getApplication());
		final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		final LinksHolder holder = LinksHolder.getInstance();
		holder.setCookies(Site.goodfon, Collections.emptyList());
		// Callbacks may arrive from another thread, so the list is one that allows concurrent
		// adds.
		final List<Boolean> ends = new CopyOnWriteArrayList<Boolean>();
		pm.edit().putString("prefs_username_GoodFon", "alice").putString("prefs_password_GoodFon", "goodpass").commit();
		PreferencesMan.doLogin(pm, Site.goodfon, ends::add);
		PreferencesMan.doLogin(pm, Site.badfon, ends::add);
		// With prefs_login_GoodFon unset, both calls report true before they return, for goodfon
		// and for badfon alike.
		assertEquals(List.of(true, true), ends);
		pm.edit().putBoolean("prefs_login_GoodFon", true).putString("prefs_password_GoodFon", "").commit();
		PreferencesMan.doLogin(pm, Site.goodfon, ends::add);
		pm.edit().putString("prefs_password_GoodFon", "goodpass").commit();
		PreferencesMan.doLogin(pm, Site.goodfon, ends::add);
		// With the switch on, the call with an empty password and the call with the password
		// together add a single entry. That entry arrives later, so it is awaited, and it is true.
		TestUtils.waitUntil(() -> ends.size() == 3);
		assertTrue(ends.get(2));
		assertFalse(holder.isNotLogined(Site.goodfon));
		// Once logged in, the callback comes before doLogin returns, so the count is 4 without
		// waiting.
		PreferencesMan.doLogin(pm, Site.goodfon, ends::add);
		assertEquals(4, ends.size());
	}
}
