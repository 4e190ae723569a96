/*
 * Lists the favourites from getFromFav in catalog 668. Deleting removes the selected items from
 * the favourites.
 */
package com.braneno.goodfonandroid.fragments;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * The favourite wallpapers, newest first.
 */
public final class FavFragment extends DatabaseGridFragment {
	/**
	 * Distinct from 666 and 667, so the favourites keep their own LinksHolder page.
	 */
	private static final int CATALOG = 668;

	public FavFragment() {
		super(CATALOG);
	}

	@Override
	final List<ItemInfo> readItems() {
		return DataBaseSqlite.getInstance().getFromFav();
	}

	@Override
	public final void deleteFrom(final List<ItemInfo> items) {
		DataBaseSqlite.getInstance().deleteFromFav(items);
	}
}
