/*
 * Goodfon favourites request for the given sid; the GET runs once the thread is started.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.AddFav;
import com.braneno.goodfonandroid.sites.SitesManager;

public final class AddFavGoodfon extends AddFav {

	public AddFavGoodfon(final String sid) {
		super(SitesManager.Site.goodfon, "http://www.goodfon.ru/fav/add/?id=" + sid);
	}
}
