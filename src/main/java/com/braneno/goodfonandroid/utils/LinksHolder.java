package com.braneno.goodfonandroid.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.braneno.goodfonandroid.sites.SitesManager;

import org.apache.http.cookie.Cookie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The app's browsing state: the site, sort, filter and catalog in use, the items and last loaded
 * page of each catalog, the checked grid cells, the sizes and the login cookies of each site.
 */
public final class LinksHolder {
	private static final Pattern X = Pattern.compile("x");

	static final class InstanceHolder {
		static final LinksHolder INSTANCE = new LinksHolder();
	}

	private final SparseArray<List<ItemInfo>> items = new SparseArray<List<ItemInfo>>();
	private final SparseIntArray lastPages = new SparseIntArray();
	private final SparseArray<SparseBooleanArray> checked = new SparseArray<SparseBooleanArray>();

	private volatile SitesManager.Site site = SitesManager.Site.goodfon;
	private volatile int isort;
	private volatile String filter = "";
	private volatile int catalog;
	private volatile boolean isNsfwEnabled;
	private volatile boolean showComments = true;
	private volatile int thumbSize = 200;
	private volatile int wallpaperMinWidth;
	private volatile int wallpaperMinHeight;

	private volatile List<Cookie> goodfonCookies = Collections.emptyList();
	private volatile List<Cookie> wallbaseCookies = Collections.emptyList();
	private volatile List<Cookie> deviantArtCookies = Collections.emptyList();

	private LinksHolder() {
	}

	public static LinksHolder getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The wallpaper sizes are WallpaperManager's desired minimum, or the display's size when the
	 * manager has none.
	 */
	public void readResources(final Context context) {
		final WallpaperManager wm = WallpaperManager.getInstance(context);
		int width = wm.getDesiredMinimumWidth();
		int height = wm.getDesiredMinimumHeight();
		if (width <= 0 || height <= 0) {
			final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		wallpaperMinWidth = width;
		wallpaperMinHeight = height;
	}

	public int getWallpaperMinWidth() {
		return wallpaperMinWidth;
	}

	public int getWallpaperMinHeight() {
		return wallpaperMinHeight;
	}

	/**
	 * sizes is "WxH", e.g. "1080x1920". A malformed string leaves the sizes as they are.
	 */
	public void setWallpaperSizes(final String sizes) {
		final String[] parts = X.split(sizes);
		try {
			final int width = Integer.parseInt(parts[0]);
			final int height = Integer.parseInt(parts[1]);
			wallpaperMinWidth = width;
			wallpaperMinHeight = height;
		} catch (final RuntimeException ex) {
			Utils.log("bad wallpaper sizes " + sizes);
		}
	}

	public SitesManager.Site getSite() {
		return site;
	}

	public void setSite(final SitesManager.Site site) {
		this.site = site;
	}

	public int getIsort() {
		return isort;
	}

	public void setIsort(final int isort) {
		this.isort = isort;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(final String filter) {
		this.filter = filter;
	}

	public int getCatalog() {
		return catalog;
	}

	public void setCatalog(final int catalog) {
		this.catalog = catalog;
	}

	public boolean isNsfwEnabled() {
		return isNsfwEnabled;
	}

	public void setIsNsfwEnabled(final boolean isNsfwEnabled) {
		this.isNsfwEnabled = isNsfwEnabled;
	}

	public boolean isShowComments() {
		return showComments;
	}

	public void setShowComments(final boolean showComments) {
		this.showComments = showComments;
	}

	public int getThumbSize() {
		return thumbSize;
	}

	public void setThumbSize(final int thumbSize) {
		this.thumbSize = thumbSize;
	}

	/**
	 * Null when the catalog has no item at that position.
	 */
	public synchronized ItemInfo getItemInfo(final int catalog, final int position) {
		final List<ItemInfo> list = items.get(catalog);
		return list != null && position >= 0 && position < list.size() ? list.get(position) : null;
	}

	public synchronized int getSize(final int catalog) {
		final List<ItemInfo> list = items.get(catalog);
		return list == null ? 0 : list.size();
	}

	/**
	 * Appends the items to the catalog; each item's index becomes the catalog.
	 */
	public synchronized void addItems(final List<ItemInfo> newItems, final int catalog) {
		List<ItemInfo> list = items.get(catalog);
		if (list == null) {
			list = new ArrayList<ItemInfo>();
			items.put(catalog, list);
		}
		for (final ItemInfo ii : newItems) {
			ii.index = catalog;
			list.add(ii);
		}
	}

	public synchronized void deleteItems(final List<ItemInfo> toDelete, final int catalog) {
		final List<ItemInfo> list = items.get(catalog);
		if (list != null) {
			list.removeAll(toDelete);
		}
	}

	/**
	 * Drops the catalog's items and its page count, so the next load starts at page 1.
	 */
	public synchronized void deletePage(final int catalog) {
		items.remove(catalog);
		lastPages.delete(catalog);
		checked.remove(catalog);
	}

	public synchronized void deletePages() {
		items.clear();
		lastPages.clear();
		checked.clear();
	}

	public synchronized int getLastPageLoadedCatalog(final int catalog) {
		return lastPages.get(catalog, 0);
	}

	public synchronized void setLastPageLoadedCatalog(final int catalog, final int page) {
		lastPages.put(catalog, page);
	}

	public synchronized void setGalleryItemsChecked(final SparseBooleanArray selection, final int catalog) {
		checked.put(catalog, selection);
	}

	/**
	 * Never null: a catalog without a selection gives an empty array.
	 */
	public synchronized SparseBooleanArray getGalleryItemsChecked(final int catalog) {
		final SparseBooleanArray selection = checked.get(catalog);
		return selection != null ? selection : new SparseBooleanArray();
	}

	public List<Cookie> getGoodfonCookies() {
		return goodfonCookies;
	}

	public List<Cookie> getWallbaseCookies() {
		return wallbaseCookies;
	}

	public List<Cookie> getDeviantArtCookies() {
		return deviantArtCookies;
	}

	/**
	 * Keeps a copy of the cookies of a login; badfon shares goodfon's. Other sites are ignored.
	 */
	public void setCookies(final SitesManager.Site forSite, final List<Cookie> cookies) {
		final List<Cookie> copy = Collections.unmodifiableList(new ArrayList<Cookie>(cookies));
		switch (forSite) {
			case goodfon:
			case badfon:
				goodfonCookies = copy;
				break;
			case wallbase:
				wallbaseCookies = copy;
				break;
			case deviantart:
				deviantArtCookies = copy;
				break;
			default:
				Utils.log("no cookies kept for " + forSite);
				break;
		}
	}

	/**
	 * True while the site has no login cookies; badfon uses goodfon's login.
	 */
	public boolean isNotLogined(final SitesManager.Site forSite) {
		switch (forSite) {
			case goodfon:
			case badfon:
				return goodfonCookies.isEmpty();
			case wallbase:
				return wallbaseCookies.isEmpty();
			case deviantart:
				return deviantArtCookies.isEmpty();
			default:
				return true;
		}
	}
}
