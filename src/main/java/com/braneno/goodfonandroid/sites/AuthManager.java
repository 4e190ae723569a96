package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a site's api token, asked for with the app's unique id and the site's session id, and
 * sends it in the X-Auth-Token header. badfon shares goodfon's.
 */
public final class AuthManager {

	private static final Map<SitesManager.Site, AuthManager> INSTANCES =
			new EnumMap<SitesManager.Site, AuthManager>(SitesManager.Site.class);
	private static final String HEADER_TOKEN = "X-Auth-Token";
	private static final String TOKEN_URL = "http://api.goodfon.ru/Auth/Token/";

	private volatile String token;

	/**
	 * @throws IllegalArgumentException if the site has no api
	 */
	public static AuthManager getInstance(final SitesManager.Site site) {
		final SitesManager.Site key;
		switch (site) {
		case badfon:
		case goodfon:
			key = SitesManager.Site.goodfon;
			break;
		default:
			throw new IllegalArgumentException("AuthManager not implemented " + site.toString());
		}
		synchronized (INSTANCES) {
			AuthManager result = INSTANCES.get(key);
			if (result == null) {
				result = new AuthManager();
				INSTANCES.put(key, result);
			}
			return result;
		}
	}

	public boolean isNotAuthorized() {
		return token == null;
	}

	public void invalidateAuth() {
		token = null;
	}

	/**
	 * Asks the api for a new token on the calling thread (not the UI thread). PreferencesMan must be
	 * initialised.
	 */
	public boolean doAuth() {
		final PreferencesMan prefs = PreferencesMan.getInstance();
		try {
			final HttpGet request = new HttpGet(TOKEN_URL + "?uid=" + URLEncoder.encode(prefs.getUniqueId(), "UTF-8")
					+ "&session=" + URLEncoder.encode(prefs.getGoodFonSessionId(), "UTF-8"));
			final HttpResponse response = new DefaultHttpClient().execute(request);
			final HttpEntity entity = response.getEntity();
			final int code = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == code) {
				token = new JSONObject(EntityUtils.toString(entity, "UTF-8")).getString("token");
			} else {
				Utils.log("auth failed, response code " + code);
			}
			EntityUtils.consume(entity);
		} catch (final IOException e) {
			Utils.logEx("auth request failed", e);
		} catch (final JSONException e) {
			Utils.logEx("auth answer unreadable", e);
		}
		return token != null;
	}

	/**
	 * Adds nothing while no token is held.
	 */
	public void appendHeadersToRequest(final HttpRequest request) {
		final String current = token;
		if (current != null) {
			request.addHeader(HEADER_TOKEN, current);
		}
	}
}
