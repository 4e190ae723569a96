/*
 * StateBundle that feeds the automatic changer from a site's online listing, keeping already seen
 * items in the database's auto list. position walks that list and page names the next listing page
 * to fetch. Once position reaches the last item, getItem downloads that page, drops entries
 * already held, appends the rest in memory and in the database, and returns a random item instead
 * of the positional one. The chosen image comes from the file cache, or is downloaded when missing
 * and the device is online.
 */
package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class InternetLoadStateBundle extends StateBundle {

    /**
     * Seeded from the clock, so random picks differ between runs.
     */
    private final Random random;
    private final List<ItemInfo> items;

    public InternetLoadStateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
        super(context, dopts);
        random = new Random(System.currentTimeMillis());
        this.items = DataBaseSqlite.getInstance().getFromAutoItems();
        // read newest first; the saved position counts from the oldest, as items are appended
        Collections.reverse(this.items);
    }

    @Override
    public final void reInit() {
        super.reInit();
        items.clear();
        DataBaseSqlite.getInstance().clearAutoItems();
        save();
    }

    @Override
    public final void nextPosition() {
        ++position;
        // The page moves on only when the new position reaches the tail, so the next getItem call
        // fetches the following page.
        if (isNeedNewItems()) {
            ++page;
        }
    }

    private boolean isNeedNewItems() {
        // True at the last index or beyond, and for an empty list whenever position is not
        // negative. Example: with 20 items, positions 19 and up need a new page, 18 does not.
        return position >= items.size() - 1;
    }

    @Override
    public final File getItem() {

        // Sampled before any download, so the cache decision below uses the connection state from
        // the start of the call.
        final boolean isInternetDisconnected = NetworkUtils.isInternetDisonnected(context);

        if (isNeedNewItems()) {
            final LinksDownloader linksDownloader = LinksDownloader.createLinksDownloader(dopts.site, page, dopts.catalog,
                    dopts.filter, dopts.isort, dopts.isNsfwEnabled);
            final List<ItemInfo> list = linksDownloader.downloadLinks();
            if (list != null && !list.isEmpty()) {
                // Drops items already held, by ItemInfo equality, so only new entries reach memory
                // and the database.
                for (final ItemInfo ii : items) {
                    if (list.remove(ii)) {
                        Utils.log();
                    }
                }

                final DataBaseSqlite dataBaseSqlite = DataBaseSqlite.getInstance();
                dataBaseSqlite.addAutoItems(list);
                items.addAll(list);
            }

        }

        File file = null;

        if (!items.isEmpty()) {
            ItemInfo ii = null;
            // Still at the tail after fetching, e.g. when the page brought nothing new: a random
            // known item is returned instead of one by position.
            if (isNeedNewItems()) {
                if (items.size() == 1) {
                    ii = items.get(0);
                } else {
                    final int location = random.nextInt(items.size());
                    Utils.log("returning random " + location);

                    ii = items.get(location);
                }
            } else {
                ii = items.get(position);
            }

            if (ii != null) {
                // Parsing runs before the cache lookup and before ii.url_original is used for
                // downloading.
                ImageParser.createImageParser(dopts.site, ii).parse();

                file = FileCache.getInstance().get(ii, ItemLoadState.original_size);

                final boolean exists = file.exists();
                // A cached non-empty file is used even offline; offline with no usable cache gives
                // null, as does a failed download, and the service's retry loop treats null as a
                // miss.
                if (exists && file.length() > 0 || !isInternetDisconnected) {
                    file = FileCache.getInstance().get(ii, ItemLoadState.original_size);
                    if (!file.exists() || file.length() <= 0) {
                        if (!NetworkUtils.downloadToFile(file, ii.url_original, ii)) {
                            Utils.log("could not download " + ii.url_original);
                            file = null;
                        }
                    }
                } else {
                    file = null;
                }
            }

        }

        return file;
    }

    @Override
    public final String printFields() {
        return null;
    }
}
