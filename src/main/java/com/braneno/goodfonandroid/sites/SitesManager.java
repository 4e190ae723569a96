/*
 * Maps a site, given as a Site value or as an item's site_id ordinal, to that site's login dialog,
 * icon, favourites task, file name, sizes, image URL, cookies and colour dialog. Each method
 * switches on the enum, and badfon reuses goodfon's login dialog, favourites task, cookies and
 * colour dialog. getSite and the int overload of setCookies index the enum by ordinal, so site_id
 * must come from Site.ordinal() and the enum order must stay fixed. Sites a method does not handle
 * either throw or only write a debug log, depending on the method.
 */
package com.braneno.goodfonandroid.sites;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.deviantart.AddFavDeviantart;
import com.braneno.goodfonandroid.sites.deviantart.LoginDialogDeviantart;
import com.braneno.goodfonandroid.sites.goodfon.AddFavGoodfon;
import com.braneno.goodfonandroid.sites.goodfon.GoodfonColorSelectionDialog;
import com.braneno.goodfonandroid.sites.goodfon.LoginDialogGoodfon;
import com.braneno.goodfonandroid.sites.wallbase.AddFavWallbase;
import com.braneno.goodfonandroid.sites.wallbase.LoginDialogWallbase;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.net.URLConnection;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;

public final class SitesManager {
	
	/**
	 * Constant order matters because ordinals are stored as ItemInfo.site_id
	 * (LinksDownloaderBadfon stores Site.badfon.ordinal()) and read back by index, so reordering
	 * or inserting constants would remap stored items to other sites.
	 */
	public enum Site { 
		goodfon, 
		wallbase, 
		deviantart,
		flickr, 
		badfon, 
		imgur,
		S00px
	};
	
	/**
	 * Cached once because values() returns a new array on every call; getSite indexes it directly.
	 */
	private static final Site[] SITES_ARRAY = Site.values();
	
	/**
	 * Splits "WIDTHxHEIGHT" strings, e.g. "1920x1080" into "1920" and "1080".
	 */
	private static final Pattern SIZES_SEPARATOR = Pattern.compile("x");
	
	
	/**
	 * @param site
	 * @param activity 
	 * @return login dialog for the site
	 * @throws IllegalArgumentException if site is not supported yet
	 */
	public static LoginDialog createLoginDialog(final Site site, final Activity activity) {
		// badfon falls through to the goodfon dialog; flickr, imgur and S00px reach the default
		// and throw.
		switch (site) {
		case badfon:
		case goodfon:
			return new LoginDialogGoodfon(activity);
		case wallbase:
			return new LoginDialogWallbase(activity);
		case deviantart:
			return new LoginDialogDeviantart(activity);
		default:
			throw new IllegalArgumentException("LoginDialog not implemented " + site.toString());
		}
	}
	
	
	/**
	 * Every current constant has its own case, so the goodfon fallback below applies only to a
	 * constant added without a case here.
	 */
	public static int getIconForSite(final Site site) {
        switch(site) {
        case goodfon: return R.drawable.goodfon;
        case badfon: return R.drawable.badfon;
        case wallbase: return R.drawable.wallbase;
        case flickr: return R.drawable.flickr;
        case deviantart: return R.drawable.deviantart;
        case imgur: return R.drawable.imgur;
        case S00px: return R.drawable.s00px;
        }
        return R.drawable.goodfon;
	}

	
	/**
	 * Starts the site's add-to-favourites task with item.sid. badfon uses the goodfon task, and
	 * flickr, imgur and S00px only log a debug message, so nothing is started for them.
	 */
	public static void addFavStartTask(final ItemInfo item) {
		final Site site = getSite(item);
		switch(site) {
		case wallbase:
			new AddFavWallbase(item.sid).start();
			break;
		case badfon:
		case goodfon:
			new AddFavGoodfon(item.sid).start();
			break;
		case deviantart:
			new AddFavDeviantart(item.sid).start();
			break;
		default:
			Utils.logDebugStatic("SitesManager addFavStartTask for this item is not realized yet: " + site.toString());
		}
	}


	/**
	 * The extension is ".gif" only when imageType's name is "gif", otherwise ".jpg". Only goodfon
	 * and badfon use the sizes argument; other sites use item.sizes. Example: a goodfon jpg item
	 * with sid "12345" and sizes "1920x1080" gives "goodfon_12345-1920x1080.jpg".
	 */
	public static String getFileNameForSize(final ItemInfo item, final String sizes) {
		final String image_extension;
		if ("gif".equals(item.imageType.name())) {
			image_extension = ".gif";
		} else {
			image_extension = ".jpg";
		}
		final Site site = getSite(item);
		String result;
		switch (site) {
		case wallbase:
		case deviantart:
		case flickr:
		case imgur:
		case S00px:
			result = site.toString() + "_" + item.sid + "-" + item.sizes + image_extension;
			break;
		case badfon:
		case goodfon:
			result = site.toString() + "_" + item.sid + "-" + sizes + image_extension;
			break;
		default:
			throw new IllegalArgumentException("SitesManager getFileNameForSize for this item is not realized yet: " + site.toString());
		}
		return result;
	}


	/**
	 * goodfon and badfon return the caller's default_sizes, and the other sites return item.sizes.
	 * Every current constant is covered, so the exception is reached only by a constant added
	 * later.
	 */
	public static String getPossibleSizes(final ItemInfo item, final String default_sizes) {
		String result;
		final Site site = getSite(item);
		switch(site) {
		case badfon:
		case goodfon:
			//we don't know exact goodfon and badfon sizes, so we must set them to something
			result = default_sizes;
			break;
		case wallbase:
		case deviantart:
		case flickr:
		case imgur:
		case S00px:
			result = item.sizes;
			break;
		default:
			throw new UnsupportedOperationException("SitesManager getPossibleSizes for site " + site + " does not exist");
		}
		return result;
	}


	/**
	 * A site_id outside 0..6 throws ArrayIndexOutOfBoundsException.
	 */
	public static Site getSite(final ItemInfo item) {
		return SITES_ARRAY[item.site_id];
	}


	/**
	 * Sites other than goodfon and badfon always get url_original. goodfon and badfon get
	 * url_original when new_sizes equals item.sizes, and otherwise get a URL rebuilt for a size
	 * clamped to the real image.
	 */
	public static String getUrlForSizes(final ItemInfo item, final String new_sizes) {
		String new_url;
		final Site site = Site.values()[item.site_id];
		switch(site) {
		case wallbase:
		case deviantart:
		case flickr:
		case imgur:
		case S00px:
			new_url = item.url_original;
			break;
		case badfon:
		case goodfon:
			if (item.sizes.equals(new_sizes)) {
				new_url = item.url_original;
			} else {
				//calc sizes to avoid strange stretched images
				String[] real_sizes_of_image = SIZES_SEPARATOR.split(item.sizes);
				int real_width_of_image  = Integer.parseInt(real_sizes_of_image[0]);
				int real_height_of_image = Integer.parseInt(real_sizes_of_image[1]);
				String[] screen_sizes = SIZES_SEPARATOR.split(new_sizes);
				int screen_width  = Integer.parseInt(screen_sizes[0]);
				int screen_height = Integer.parseInt(screen_sizes[1]);
				// Each dimension is the smaller of screen and image. Example: item.sizes
				// "1920x1200" and new_sizes "2560x1080" give "1920x1080".
				int allowed_width  = (screen_width  <= real_width_of_image  ) ? screen_width  : real_width_of_image;
				int allowed_height = (screen_height <= real_height_of_image ) ? screen_height : real_height_of_image;
				String allowed_size = String.valueOf(allowed_width) + "x" + allowed_height;
				final String[] strings = item.url_original.split(item.sid);
				new_url = strings[0] + item.sid + "-" + allowed_size + ".jpg";
			}
			break;
		default:
			throw new IllegalArgumentException("SitesManager getUrlForSizes for this item is not realized yet: " + site.toString());
		}
		return new_url;
	}
	
	public static void setActionBarIcon(final ActionBar actionBar, final Site site) {
		actionBar.setIcon(getIconForSite(site));
	}

	public static void setCookies(final int site_id, final URLConnection connection) {
		setCookies(Site.values()[site_id], connection);
	}
	/**
	 * User-Agent and Accept are set before the switch, so every site gets them, even those without
	 * stored cookies. Cookies come from LinksHolder for wallbase, deviantart and goodfon/badfon.
	 */
	public static void setCookies(final Site site, final URLConnection connection) {
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
		connection.setRequestProperty("Accept", "*/*");
		switch (site) {
		case wallbase:
			NetworkUtils.addCookiesToConnection(connection, LinksHolder.getInstance().getWallbaseCookies());
			break;
		case deviantart:
			NetworkUtils.addCookiesToConnection(connection, LinksHolder.getInstance().getDeviantArtCookies());
			break;
		case badfon: //same as Goodfon
		case goodfon:
			NetworkUtils.addCookiesToConnection(connection, LinksHolder.getInstance().getGoodfonCookies());
			break;
		default:
			Utils.logDebugStatic("set cookies not realized for " + site);
		}
	}

	/**
	 * The cast requires an AbstractHttpClient such as DefaultHttpClient, and any other HttpClient
	 * throws ClassCastException. Unlike the URLConnection overload, this sets no headers and only
	 * adds the stored cookies to the client's cookie store.
	 */
	public static void setCookies(final Site site, final HttpClient httpClient) {
		final CookieStore cookieStore = ((AbstractHttpClient) httpClient).getCookieStore();
		switch (site) {
		case wallbase:
			NetworkUtils.addCookiesToCookieStore(cookieStore, LinksHolder.getInstance().getWallbaseCookies());
			break;
		case badfon: //same as Goodfon
		case goodfon:
			NetworkUtils.addCookiesToCookieStore(cookieStore, LinksHolder.getInstance().getGoodfonCookies());
			break;
		case deviantart:
			NetworkUtils.addCookiesToCookieStore(cookieStore, LinksHolder.getInstance().getDeviantArtCookies());
			break;
		default:
			Utils.logDebugStatic("Notice: Set cookies is not realized for " + site);
		}
	}

	/**
	 * Only goodfon and badfon have a colour dialog; any other site just logs.
	 */
	public static void chowColorSelectionDialog(final GoodFonActivityMain activity, final Site site) {
		switch (site) {
		case badfon:
		case goodfon:
			new GoodfonColorSelectionDialog(activity).show();
			break;
		default:
			Utils.logDebugStatic("Notice: not realized for " + site);
		}
	}
}
