package com.braneno.goodfonandroid.threads;

import android.os.AsyncTask;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * Completes an item from its site's page (original url, sizes, tags, comments) in the background
 * and gives it to the listener on the UI thread. An item of a site without a parser is given as it
 * is.
 */
public final class UrlParser extends AsyncTask<Void, Void, ItemInfo> {

	public interface OnTaskEndListener {
		void onTaskEnd(ItemInfo ii);
	}

	private final ItemInfo ii;
	private final OnTaskEndListener listener;

	public UrlParser(final ItemInfo ii, final OnTaskEndListener listener) {
		this.ii = ii;
		this.listener = listener;
	}

	@Override
	protected ItemInfo doInBackground(final Void... params) {
		Thread.currentThread().setName(UrlParser.class.getSimpleName());
		try {
			return ImageParser.createImageParser(SitesManager.getSite(ii), ii).parse();
		} catch (final RuntimeException e) {
			Utils.logEx("parse failed for " + ii.url_site, e);
			return ii;
		}
	}

	@Override
	protected void onPostExecute(final ItemInfo result) {
		if (listener != null) {
			listener.onTaskEnd(result);
		}
	}
}
