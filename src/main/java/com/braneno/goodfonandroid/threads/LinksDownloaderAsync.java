package com.braneno.goodfonandroid.threads;

import android.os.AsyncTask;

import com.braneno.goodfonandroid.listeners.LinksDownloadedListener;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.List;

/**
 * Downloads one page of a catalog's links with the site, filter, sort and nsfw setting in force
 * when the task was made; the list (null on failure) goes to the listener on the UI thread.
 */
public final class LinksDownloaderAsync extends AsyncTask<Void, Void, List<ItemInfo>> {
	private final LinksDownloadedListener listener;
	private final int catalog;
	private final int page;
	private final SitesManager.Site site;
	private final String filter;
	private final int isort;
	private final boolean isNsfwEnabled;

	public LinksDownloaderAsync(final LinksDownloadedListener listener, final int catalog, final int page) {
		this.listener = listener;
		this.catalog = catalog;
		this.page = page;
		final LinksHolder holder = LinksHolder.getInstance();
		this.site = holder.getSite();
		this.filter = holder.getFilter();
		this.isort = holder.getIsort();
		this.isNsfwEnabled = holder.isNsfwEnabled();
	}

	@Override
	protected List<ItemInfo> doInBackground(final Void... params) {
		Thread.currentThread().setName(LinksDownloaderAsync.class.getSimpleName());
		try {
			return LinksDownloader.createLinksDownloader(site, page, catalog, filter, isort, isNsfwEnabled)
					.downloadLinks();
		} catch (final RuntimeException e) {
			Utils.logEx("links of page " + page + " failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(final List<ItemInfo> result) {
		listener.onLinksDownloaded(result, catalog, page);
	}
}
