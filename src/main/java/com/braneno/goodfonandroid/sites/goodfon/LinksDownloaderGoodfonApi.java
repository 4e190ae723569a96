/*
 * Builds a request url for one page of goodfon's JSON api from the page, category, filter, sort
 * and nsfw fields inherited from LinksDownloader, and turns the reply into items. downloadLinks
 * sends a GET on a new client that SitesManager.setCookies has set up for goodfon, reads the
 * reply's "items" array and maps each entry through readItem. Every failure is logged rather than
 * thrown, so the caller always gets a list: empty after a refused request or a bad reply, and
 * possibly partial when a later entry fails to parse.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a page of goodfon's JSON api, 10 items a page counted from 1.
 */
public final class LinksDownloaderGoodfonApi extends LinksDownloader {

	/**
	 * The api's catalog names, indexed by catalog (0 all, 1 search), as badfon's index pages name
	 * them.
	 */
	static final String[] CATALOG_NAMES = new String[] { "", "Search", "hi-tech", "abstraction", "aviation", "anime", "city", "girls", "food", "painting", "animals", "games", "interior", "space", "cats", "macro", "cars", "minimalism", "men", "music", "mood", "new-year", "weapon", "landscapes", "holidays", "nature", "miscellanea", "rendering", "situations", "dog", "sports", "style", "textures", "fantasy", "films", "flowers", "erotic" };
	/**
	 * Indexed by isort; "" is newest first.
	 */
	private static final String[] SORT = new String[] { "", "vote", "down", "rand" };
	private static final String THUMB_SIZES = "300x188";
	private static final String THUMB_BIG_SIZES = "600x375";
	private static final int SITE_ID = SitesManager.Site.goodfon.ordinal();

	public LinksDownloaderGoodfonApi(final int page, final int category, final String filter, final int isort,
			final boolean isNsfwEnabled) {
		super(page, category, filter, isort, isNsfwEnabled);
	}

	private String getUrl() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder("http://m.goodfon.ru/json/");
		if (mIsSearch) {
			// A null filter is sent as an empty query; URLEncoder turns spaces and non-ASCII
			// letters into a form the query string can carry.
			sb.append("search/findWall/?q=").append(URLEncoder.encode(mFilter == null ? "" : mFilter, "UTF-8"))
					.append("&page=").append(mPage);
		} else {
			// mCategory indexes CATALOG_NAMES directly, so a category outside that array throws
			// here.
			sb.append("wallpapers/?page=").append(mPage).append("&catalog=").append(CATALOG_NAMES[mCategory]);
		}
		// Both paths share the sort and nsfw tail; isort 0 sends an empty sort value, and an isort
		// outside SORT throws.
		sb.append("&sort=").append(SORT[mIsort]).append("&nsfw=").append(mIsNsfwEnabled ? '1' : '0');
		return sb.toString();
	}

	@Override
	public List<ItemInfo> downloadLinks() {
		final List<ItemInfo> result = new ArrayList<ItemInfo>();
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		SitesManager.setCookies(SitesManager.Site.goodfon, httpClient);
		// Declared outside the try so the finally block can release the reply body on every path.
		HttpEntity entity = null;
		try {
			final HttpResponse response = httpClient.execute(new HttpGet(getUrl()));
			entity = response.getEntity();
			final int code = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == code) {
				// A reply without an "items" array throws JSONException, which is caught below and
				// leaves the list empty.
				final JSONArray items = new JSONObject(EntityUtils.toString(entity, "UTF-8")).getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					// If one entry lacks a required key, the items read before it stay in the
					// result, which is still returned.
					result.add(readItem(items.getJSONObject(i)));
				}
			} else {
				// Any status other than 200 yields an empty list.
				Utils.log("goodfon list failed, response code " + code);
			}
		} catch (final JSONException e) {
			Utils.logEx("goodfon list parser error", e);
		} catch (final IOException e) {
			Utils.logEx("goodfon list request failed", e);
		} finally {
			try {
				EntityUtils.consume(entity);
			} catch (final IOException e) {
				Utils.logEx("goodfon list close failed", e);
			}
		}
		return result;
	}

	private static ItemInfo readItem(final JSONObject obj) throws JSONException {
		final ItemInfo ii = new ItemInfo();
		ii.site_id = SITE_ID;
		ii.imageType = ItemInfo.ImageType.jpg;
		ii.sid = obj.getString("id");
		ii.sizes = obj.getInt("width") + "x" + obj.getInt("height");
		final String image = "http://" + obj.getString("server") + ".goodfon.ru/image/" + ii.sid + "-";
		ii.url_small = image + THUMB_SIZES + ".jpg";
		ii.url_thumb_big = image + THUMB_BIG_SIZES + ".jpg";
		ii.url_original = image + ii.sizes + ".jpg";
		ii.url_big = ii.url_original;
		ii.url_site = "http://www.goodfon.ru/wallpaper.php?id=" + ii.sid;
		// optString gives an empty name when the entry has no category.
		ii.catalog_name = obj.optString("category");
		// Runs after sizes and urls are set, since it is handed the filled item.
		ii.filename_original = SitesManager.getFileNameForSize(ii, ii.sizes);
		ii.filename_wall = ii.filename_original;
		final JSONArray tags = obj.optJSONArray("tags");
		// A missing or non-array "tags" value gives a zero-length tag array rather than null.
		final int count = tags == null ? 0 : tags.length();
		ii.tags = new ItemInfo.TagItem[count];
		for (int i = 0; i < count; i++) {
			// Each tag string is used both as the tag's name and as its link.
			ii.tags[i] = new ItemInfo.TagItem(tags.getString(i), tags.getString(i));
		}
		return ii;
	}
}
