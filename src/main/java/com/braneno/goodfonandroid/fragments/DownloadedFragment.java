/*
 * Lists the saved wallpapers, read with getFromIndex into catalog 666. Deleting removes the
 * selected items from the saved records.
 */
package com.braneno.goodfonandroid.fragments;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * The saved wallpapers.
 */
public final class DownloadedFragment extends DatabaseGridFragment {
	/**
	 * Distinct from 667 and 668, so this list keeps its own LinksHolder page.
	 */
	private static final int CATALOG = 666;

	public DownloadedFragment() {
		super(CATALOG);
	}

	@Override
	final List<ItemInfo> readItems() {
		return DataBaseSqlite.getInstance().getFromIndex();
	}

	@Override
	public final void deleteFrom(final List<ItemInfo> items) {
		DataBaseSqlite.getInstance().deleteFromSaved(items);
	}
}
