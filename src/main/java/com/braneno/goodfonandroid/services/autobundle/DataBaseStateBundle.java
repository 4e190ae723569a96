/*
 * Feeds auto-change from one of three database lists: saved, applied or favourites. The list is
 * read once when the bundle is built. getItem tries the saved copy first, then the cached
 * original, then downloads the original into the cache when the device is online.
 */
package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;

import java.io.File;
import java.util.List;

/**
 * Goes round the saved, applied or favourite list: the saved file when it is there, else the cached
 * original, else the original downloaded into the cache.
 */
public final class DataBaseStateBundle extends StateBundle {

	private final List<ItemInfo> items;

	public DataBaseStateBundle(final Context context, final AutoChangeService.DownloadOptions dopts) {
		super(context, dopts);
		final DataBaseSqlite db = DataBaseSqlite.getInstance();
		switch (dopts.menuPosition) {
		case SAVED:
			items = db.getFromIndex();
			break;
		case APPLIED:
			items = db.getFromApply();
			break;
		case FAV:
			items = db.getFromFav();
			break;
		default:
			// StateBundle.create sends only the non-internet, non-SD-card positions here, so any
			// position besides these three fails fast.
			throw new IllegalArgumentException("no database list for " + dopts.menuPosition);
		}
	}

	@Override
	public void nextPosition() {
		// Steps forward and wraps to 0 past the end; with 5 items, position 4 goes back to 0.
		++position;
		if (position >= items.size()) {
			position = 0;
		}
	}

	/**
	 * A zero-length file counts as missing, so an interrupted write is not used as a wallpaper.
	 */
	private static boolean isUsable(final File file) {
		return file.exists() && file.length() > 0;
	}

	@Override
	public File getItem() {
		// Returning early on an empty list avoids the modulo by zero below; position 7 with a list
		// now 5 long reads item 2.
		if (items.isEmpty()) {
			return null;
		}
		// the list may have shrunk since the position was saved
		final ItemInfo ii = items.get(position % items.size());
		if (ii.filename_original != null) {
			final File saved = FileCache.getInstance().getSavedFile(ii.filename_original);
			if (isUsable(saved)) {
				return saved;
			}
		}
		final File cached = FileCache.getInstance().get(ii, ItemLoadState.original_size);
		// && binds tighter than ||, so a usable cached file is returned at once; otherwise the
		// file is returned only if the device is online and the download into it succeeds.
		if (isUsable(cached) || !NetworkUtils.isInternetDisonnected(context)
				&& NetworkUtils.downloadToFile(cached, ii.url_original, ii)) {
			return cached;
		}
		return null;
	}

	@Override
	public String printFields() {
		return dopts.menuPosition + " position " + position + " of " + items.size();
	}
}
