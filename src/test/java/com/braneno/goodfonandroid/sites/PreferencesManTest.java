package com.braneno.goodfonandroid.sites;

import static com.braneno.goodfonandroid.sites.SitesManager.Site.badfon;
import static com.braneno.goodfonandroid.sites.SitesManager.Site.goodfon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);

	@After
	public void logOut() {
		LinksHolder.getInstance().setCookies(goodfon, Collections.emptyList());
	}

	/** Logs in only when not logged in, switched on, with user and password; badfon has no switch. */
	@Test
	public void loginRules() throws Exception {
		TestUtils.startSites();
		PreferencesMan.init(context);
		logOut();
		final List<Boolean> ends = new CopyOnWriteArrayList<Boolean>();
		PreferencesMan.doLogin(pm, goodfon, ends::add);
		pm.edit().putBoolean("prefs_login_GoodFon", true).putString("prefs_username_GoodFon", "alice").commit();
		PreferencesMan.doLogin(pm, goodfon, ends::add);
		pm.edit().putString("prefs_password_GoodFon", "goodpass").commit();
		assertEquals("alice", PreferencesMan.getUserPass(badfon, context).getName());
		assertNull(PreferencesMan.getUserPass(SitesManager.Site.wallbase, context));
		PreferencesMan.doLogin(pm, badfon, ends::add);
		assertEquals(Arrays.asList(true, true), ends);
		PreferencesMan.doLogin(pm, goodfon, ends::add);
		TestUtils.waitUntil(() -> ends.size() == 3);
		pm.edit().putString("prefs_password_GoodFon", "wrong").commit();
		PreferencesMan.doLogin(pm, badfon, ends::add);
		PreferencesMan.doLogin(pm, goodfon, ends::add);
		assertEquals(Arrays.asList(true, true, true, true, true), ends);
	}
}
