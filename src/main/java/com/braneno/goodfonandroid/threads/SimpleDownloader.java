/*
 * Makes sure the wallpaper-size bitmap of an item is in the memory cache, trying the memory cache,
 * then the file cache, then a download. The memory cache is keyed by the item's URL for that size;
 * a downloaded file is registered with the file cache and then decoded from it like any cached
 * file. The result is true only when a bitmap ends up in memory; a null item gives false.
 */
package com.braneno.goodfonandroid.threads;

import android.graphics.Bitmap;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

final class SimpleDownloader {

    private final ItemLoadState whatImageLoad = ItemLoadState.wall_size;

    public SimpleDownloader() {
        super();
    }

    public final boolean downloadToMemoryCache(final ItemInfo ii) {
        boolean isLoaded = false;
        if (ii == null) {
            return false;
        } else if (MemoryCache
                .getInstance()
                .get(PhotoToLoad.getUrlFromState(whatImageLoad, ii)) != null) {
            isLoaded = true;
        } else if (loadFromSd(ii)) {
            isLoaded = true;
        } else {
            final File f = FileCache.getInstance().get(ii, whatImageLoad);
            final boolean isDownloaded = NetworkUtils.downloadToFile(f,
                    PhotoToLoad.getUrlFromState(whatImageLoad, ii), ii);
            if (isDownloaded) {
                // Size is recorded in kilobytes: a 2,560-byte file gives 2560 >> 10 = 2.
                FileCache.getInstance().put(f, (int) (f.length() >> 10));
                isLoaded = loadFromSd(ii);
            }
        }
        return isLoaded;
    }

    private boolean loadFromSd(final ItemInfo ii) {
        try {
            final Bitmap image = FileCache.getInstance().getBitmapFromFile(ii, whatImageLoad);
            if (image != null) {
                MemoryCache.getInstance()
                        .put(PhotoToLoad.getUrlFromState(whatImageLoad, ii),
                                image);
            }
            return image != null;
        } catch (final Exception e) {
            // very important to free memory

            Utils.log("SimpleDownloader loadFromSd " + e.getMessage());
            // A failed decode clears the whole memory cache, not just this entry, before returning
            // false.
            MemoryCache.getInstance().evictAll();
            Utils.gc();
        }
        return false;
    }
}
