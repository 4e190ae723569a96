/*
 * Logs in to goodfon, badfon, wallbase or deviantart by posting the user name and password to the
 * site's login page on a fresh HTTP client. A login counts only if the reply is 200 and the client
 * holds at least one cookie; those cookies are then stored in LinksHolder, and for goodfon and
 * badfon the "sessionid" cookie's value is also saved in PreferencesMan. newLoginRunnable wraps
 * this, so the network call runs on whatever thread runs the returned Runnable.
 */
package com.braneno.goodfonandroid.threads;

import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs in to a site: posts the user name and password to its login page and keeps the session
 * cookies of a successful login in LinksHolder. badfon logs in through goodfon.
 */
public final class LoginTask {

	public interface LoginTaskListener {
		void onLoginEnd(boolean isLogined);
	}

	private static final String GOODFON_SESSION = "sessionid";

	private LoginTask() {
		// Only static factory
	}

	/**
	 * The runnable tells the listener (may be null) the result on the thread that runs it.
	 */
	public static Runnable newLoginRunnable(final SitesManager.Site site, final String user, final String password,
			final LoginTaskListener listener) {
		return new Runnable() {
			@Override
			public void run() {
				// Blocks for the whole request; the listener is called on this same thread.
				final boolean isLogined = login(site, user, password);
				if (listener != null) {
					listener.onLoginEnd(isLogined);
				}
			}
		};
	}

	/**
	 * badfon posts to goodfon's page; any other site gets null, which login reports as a failure
	 * without touching the network.
	 */
	private static String getLoginUrl(final SitesManager.Site site) {
		switch (site) {
			case goodfon:
			case badfon:
				return "http://www.goodfon.ru/login/";
			case wallbase:
				return "http://wallbase.cc/user/login";
			case deviantart:
				return "http://www.deviantart.com/users/login";
			default:
				return null;
		}
	}

	private static boolean login(final SitesManager.Site site, final String user, final String password) {
		final String url = getLoginUrl(site);
		if (url == null) {
			Utils.log("no login for " + site);
			return false;
		}
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpPost post = new HttpPost(url);
		try {
			final List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("username", user));
			form.add(new BasicNameValuePair("password", password));
			// The credentials go as a UTF-8, url-encoded form with the fields "username" and
			// "password".
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			final HttpResponse response = httpClient.execute(post);
			// The reply body is consumed before the status and cookies are read.
			EntityUtils.consume(response.getEntity());
			final int code = response.getStatusLine().getStatusCode();
			final List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			// Example: a 200 reply that sets no cookie is treated as refused, just like a non-200
			// one.
			if (code != HttpStatus.SC_OK || cookies.isEmpty()) {
				Utils.log("login to " + site + " refused: " + code);
				return false;
			}
			// LinksHolder keeps its own copy, used later to mark the site as logged in.
			LinksHolder.getInstance().setCookies(site, cookies);
			if (site == SitesManager.Site.goodfon || site == SitesManager.Site.badfon) {
				for (final Cookie cookie : cookies) {
					// If several cookies are named "sessionid", the last one in the store is the
					// value kept.
					if (GOODFON_SESSION.equals(cookie.getName())) {
						PreferencesMan.getInstance().setGoodfonSessionId(cookie.getValue());
					}
				}
			}
			return true;
		} catch (final IOException e) {
			Utils.logEx("login to " + site + " failed", e);
			return false;
		} finally {
			// Runs on every path after the client is made, including refusals and IO failures, so
			// no connection stays open.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
