/*
 * Logs in through the main menu's dialog and through SitesManager's dialogs for other sites, then
 * checks that a new main screen logs in again by itself. The login helper resets the toast before
 * pressing the button, so waiting for a non-null toast text waits for this attempt's result. The
 * helper also ticks the log-in-at-start box, which the last step relies on.
 */
package com.braneno.goodfonandroid.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

	/** Fills the shown login dialog, presses log in and returns the toast that tells the result. */
	private static String login(final String user, final String password) throws InterruptedException {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText(user);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		((CheckBox) dialog.findViewById(R.id.login_at_start)).setChecked(true);
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtils.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuLoginKeepsCookiesAndLogsInAtStart() throws Exception {
		TestUtils.startSites();
		final LinksHolder holder = LinksHolder.getInstance();
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		// The goodfon cookies are emptied first, so the menu login starts from a logged-out state.
		holder.setCookies(Site.goodfon, Collections.emptyList());
		shadowOf(activity).clickMenuItem(R.id.main_menu_login);
		assertEquals("Could not log in to goodfon", login("alice", "wrong"));
		// After the failed goodfon login, badfon must still count as not logged in.
		assertTrue(holder.isNotLogined(Site.badfon));
		shadowOf(activity).clickMenuItem(R.id.main_menu_login);
		assertEquals("Logged in to goodfon", login("alice", "goodpass"));
		// The session id stored in preferences must equal the value of the first goodfon cookie.
		assertEquals(holder.getGoodfonCookies().get(0).getValue(), PreferencesMan.getInstance().getGoodFonSessionId());
		// Each row holds a site, its user, its password and the prefix the Cookie header must
		// start with.
		final Object[][] others = { { Site.wallbase, "bob", "wallpass", "wallbase_session=" },
				{ Site.deviantart, "carol", "artpass", "userinfo=" } };
		for (final Object[] other : others) {
			final Site site = (Site) other[0];
			SitesManager.createLoginDialog(site, activity).show();
			assertEquals("Logged in to " + site, login((String) other[1], (String) other[2]));
			// openConnection doesn't connect, so the URL only supplies a connection for setCookies
			// to write its header on.
			final URLConnection connection = new URL("http://wallbase.cc/").openConnection();
			SitesManager.setCookies(site, connection);
			assertTrue(connection.getRequestProperty("Cookie").startsWith((String) other[3]));
		}
		// With the cookies emptied again, only the stored start-up login can bring goodfon back to
		// logged in when the new main screen starts. After that, badfon also counts as logged in.
		holder.setCookies(Site.goodfon, Collections.emptyList());
		Robolectric.buildActivity(GoodFonActivityMain.class).setup();
		TestUtils.waitUntil(() -> !holder.isNotLogined(Site.goodfon));
		assertFalse(holder.isNotLogined(Site.badfon));
	}
}
