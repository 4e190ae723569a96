/*
 * Shows the applied-wallpaper history from the database in LinksHolder catalog 667. Deleting
 * removes the selected items from that history.
 */
package com.braneno.goodfonandroid.fragments;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * The wallpapers applied to the desktop, newest first.
 */
public final class ApplyHistoryFragment extends DatabaseGridFragment {
	/**
	 * Distinct from 666 and 668, so each database grid rebuilds its own LinksHolder page on
	 * resume.
	 */
	private static final int CATALOG = 667;

	public ApplyHistoryFragment() {
		super(CATALOG);
	}

	@Override
	final List<ItemInfo> readItems() {
		return DataBaseSqlite.getInstance().getFromApply();
	}

	@Override
	public final void deleteFrom(final List<ItemInfo> items) {
		DataBaseSqlite.getInstance().deleteFromApply(items);
	}
}
