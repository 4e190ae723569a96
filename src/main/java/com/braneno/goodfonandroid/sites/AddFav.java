package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Adds a wallpaper to the user's favourites on a site: one GET carrying the site's login cookies.
 * The site answers 403 when nobody is logged in; the result is only logged.
 */
public abstract class AddFav extends Thread {

	private final SitesManager.Site site;
	private final String url;

	protected AddFav(final SitesManager.Site site, final String url) {
		super("AddFav " + site);
		this.site = site;
		this.url = url;
	}

	@Override
	public final void run() {
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		SitesManager.setCookies(site, httpClient);
		try {
			final HttpResponse response = httpClient.execute(new HttpGet(url));
			final int code = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());
			if (HttpStatus.SC_OK == code) {
				Utils.log("added to favourites " + url);
			} else {
				Utils.log("could not add to favourites " + url + ", response code " + code);
			}
		} catch (final IOException e) {
			Utils.logEx("add to favourites failed " + url, e);
		}
	}
}
