package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.badfon.LinksDownloaderBadfon;
import com.braneno.goodfonandroid.sites.goodfon.LinksDownloaderGoodfonApi;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * Lists one page of a site's wallpapers for a catalog, sort order and search text.
 */
public abstract class LinksDownloader {

	/**
	 * Catalog 1 is the search catalog: its items come from the search text in mFilter.
	 */
	private static final int SEARCH_CATALOG = 1;

	protected final int mPage;
	protected final int mCategory;
	protected final String mFilter;
	protected final int mIsort;
	protected final boolean mIsNsfwEnabled;
	protected final boolean mIsSearch;

	protected LinksDownloader(final int page, final int category, final String filter, final int isort,
			final boolean isNsfwEnabled) {
		mPage = page;
		mCategory = category;
		mFilter = filter;
		mIsort = isort;
		mIsNsfwEnabled = isNsfwEnabled;
		mIsSearch = category == SEARCH_CATALOG;
	}

	/**
	 * Works on the network: call it off the UI thread. A failed request gives an empty list.
	 */
	public abstract List<ItemInfo> downloadLinks();

	/**
	 * @throws IllegalArgumentException if the site has no links downloader yet
	 */
	public static LinksDownloader createLinksDownloader(final SitesManager.Site site, final int page,
			final int catalog, final String filter, final int isort, final boolean isNsfwEnabled) {
		switch (site) {
		case goodfon:
			return new LinksDownloaderGoodfonApi(page, catalog, filter, isort, isNsfwEnabled);
		case badfon:
			return new LinksDownloaderBadfon(page, catalog, filter, isort, isNsfwEnabled);
		default:
			throw new IllegalArgumentException("LinksDownloader not implemented " + site.toString());
		}
	}
}
