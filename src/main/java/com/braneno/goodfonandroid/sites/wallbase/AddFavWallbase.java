/*
 * Builds wallbase's add-to-favourites url from the wallpaper's sid and hands it to AddFav.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.sites.AddFav;
import com.braneno.goodfonandroid.sites.SitesManager;

public final class AddFavWallbase extends AddFav {

	public AddFavWallbase(final String sid) {
		super(SitesManager.Site.wallbase, "http://wallbase.cc/user/fav/add/?id=" + sid);
	}
}
