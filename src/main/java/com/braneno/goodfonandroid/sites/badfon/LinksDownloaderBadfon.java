/*
 * Builds a badfon listing-page URL from category, sort order and page, downloads it and turns each
 * wallpaper block into an ItemInfo; search requests are handed to LinksDownloaderGoodfonApi
 * instead. Only the first HTML line containing a wallpaper div is used. Its remainder is split
 * into blocks, and each block matching P_LINK becomes an item. Each item keeps its image server in
 * filename_wall and its sid in url_big, so ImageParserBadfon can later build the original URL.
 * Request errors are logged and the list is returned as it stands.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.goodfon.LinksDownloaderGoodfonApi;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class LinksDownloaderBadfon extends LinksDownloader {
	
	/**
	 * Indexed by mCategory; indexes 0 and 1 add no catalog segment to the URL.
	 */
	private static final String[] BADFON_TITLES = new String[] { "", "Search", "hi-tech", "abstraction", "aviation", "anime", "city", "girls", "food", "painting", "animals", "games", "interior", "space", "cats", "macro", "cars", "minimalism", "men", "music", "mood", "new-year", "weapon", "landscapes", "holidays", "nature", "miscellanea", "rendering", "situations", "dog", "sports", "style", "textures", "fantasy", "films", "flowers", "erotic" };
	/**
	 * Indexed by isort; 0 adds no sort segment.
	 */
	private static final String[] BADFON_SORT = new String[] { "", "vote", "down", "rand" };
	private static final int SITE_ID = SitesManager.Site.badfon.ordinal();
	/**
	 * Captures everything on the line after the first wallpaper div's opening tag, so all items
	 * are expected on that one line.
	 */
	private static final Pattern patternDiv = Pattern.compile(".*?<div\\s+?class=\"wallpaper\".*?>(.*)"); //$NON-NLS-1$
	private static final Pattern P_ITEMS = Pattern.compile("<div\\s+?class=\"wallpaper\".*?>"); //$NON-NLS-1$
	/**
	 * Splits a thumbnail URL on '/', '.' and '-'.
	 */
	private static final Pattern URL_PARTS_SEP = Pattern.compile("(/|\\.|-)"); //$NON-NLS-1$
	/**
	 * Splits a title at ", " or at any single whitespace character.
	 */
	private static final Pattern COMA_SEP = Pattern.compile(",?\\s");
	private static final Pattern P_LINK = Pattern.compile(".*?<div class=\"w\">\\s+?<a href=\"(.*?)\" title=\"(.*?)\".*?>\\s+?<img src=\"(.*?)\" width=\"\\d+?\" height=\"\\d+?\" alt=\".*?\" border=\"\\d+?\".*?>\\s+?</a>.*"); //$NON-NLS-1$
	private final String url;
	private final ArrayList<ItemInfo> imglinks;
	private final String catalogString;

	
	public LinksDownloaderBadfon(final int page, final int category, final String filter, final int isort, final boolean isNsfwEnabled) {
		super(page, category, filter, isort, isNsfwEnabled);
		final StringBuilder sb = new StringBuilder("http://www.badfon.ru/"); //$NON-NLS-1$
		catalogString = BADFON_TITLES[mCategory];
		if (mCategory > 1) {
			sb.append("catalog/").append(catalogString).append('/');
		}
		if (isort>0) {
			sb.append(BADFON_SORT[isort]).append('/');
		}
		sb.append("index-").append(page).append(".html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (mIsSearch) {
			url = "http://m.goodfon.ru/json/search/findWall/"; //$NON-NLS-1$
		} else {
			url = sb.toString();
		}
		imglinks = new ArrayList<ItemInfo>();
	}
	
	@Override
	public List<ItemInfo> downloadLinks() {
		if (mIsSearch) {
			return new LinksDownloaderGoodfonApi(mPage, mCategory, mFilter, mIsort, mIsNsfwEnabled).downloadLinks();
		} else {
			return getItemInfosBadfon();
		}
	}


	/**
	 * Sends the goodfon cookies, which SitesManager also uses for badfon. The first line matching
	 * patternDiv is parsed and the loop stops there.
	 */
	private List<ItemInfo> getItemInfosBadfon() {
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		SitesManager.setCookies(SitesManager.Site.goodfon, httpClient);
		final HttpGet request = new HttpGet(url);
		HttpEntity requestEntity = null;
		BufferedReader reader = null;
		try {
			final HttpResponse response = httpClient.execute(request);
			requestEntity = response.getEntity();
			reader = new BufferedReader(new InputStreamReader(requestEntity.getContent()));
			String line; 
			Matcher m;
			while((line = reader.readLine())!=null) {
				m = patternDiv.matcher(line);
				if (m.find()) {
					parse(m.group(1));
					break;
				}
			}
		} catch (IOException e) {
			final String error_message = "request failed " + e.getMessage(); //$NON-NLS-1$
			Utils.logDebugStatic(error_message);
		} finally {
			StreamUtils.silentlyClose(reader, requestEntity);
		}
		// Returns this downloader's own list; if the request fails before parsing, the list is
		// empty.
		return imglinks;
	}

	private void parse(String string) {
		// patternDiv already consumed the first div tag, so the first piece is the first item's
		// markup rather than text before it.
		final String[] items = P_ITEMS.split(string);
		String title, thumbUrl, host, sid, siteUrl; 
		for (String item : items) {
			final Matcher m = P_LINK.matcher(item);
			if (m.matches()) {
				Utils.logDebugStatic("item" + item);
				siteUrl = "http://www.badfon.ru/" + m.group(1);
				title = m.group(2);
				thumbUrl = m.group(3);
				final String[] u = URL_PARTS_SEP.split(thumbUrl);
				//server name is the third part of the thumb url
				host = u[2];
				//sid is the third part from the end
				sid = u[u.length - 3];
				// The first piece is skipped, and each later piece becomes a tag whose name and
				// value are the same. Example: "Cat, grass sun" gives the tags grass and sun, and
				// an empty title gives no tags.
				final String[] tagNames = COMA_SEP.split(title);
				int count = tagNames.length - 1;
				final ItemInfo.TagItem[] tags = new ItemInfo.TagItem[count];
				for (int i = 0; i < count; i++) {
					tags[i] = new ItemInfo.TagItem(tagNames[i+1], tagNames[i+1]);
				}
				final ItemInfo imageItemInfo = new ItemInfo();
				imageItemInfo.site_id = SITE_ID;
				imageItemInfo.imageType = ItemInfo.ImageType.jpg;
				imageItemInfo.url_small = thumbUrl;
				imageItemInfo.tags = tags;
				imageItemInfo.sid = sid;
				imageItemInfo.url_site = siteUrl;
				imageItemInfo.url_big = imageItemInfo.url_original;
				imageItemInfo.url_thumb_big = "http://" + host + ".badfon.ru/wallpaper/previews/" + sid + "-w.jpg";
				imageItemInfo.catalog_name = catalogString;
				imageItemInfo.showAdds = true;
				// server and sid are kept here until ImageParserBadfon resolves the original image
				imageItemInfo.filename_wall = host;
				imageItemInfo.url_big = sid;
				imglinks.add(imageItemInfo);
			}
		}
	}
}
