/*
 * Deviantart favourites request for the given sid; the GET runs once the thread is started.
 */
package com.braneno.goodfonandroid.sites.deviantart;

import com.braneno.goodfonandroid.sites.AddFav;
import com.braneno.goodfonandroid.sites.SitesManager;

public final class AddFavDeviantart extends AddFav {

	public AddFavDeviantart(final String sid) {
		super(SitesManager.Site.deviantart, "http://www.deviantart.com/fav/add/?id=" + sid);
	}
}
