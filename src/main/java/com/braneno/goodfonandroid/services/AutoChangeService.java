/*
 * Background worker that, when automatic changing is enabled, picks the next image through a
 * StateBundle built from the saved download options and sets it as the system wallpaper. onCreate
 * sets up the preferences, database and file cache singletons and reads resources before any
 * intent is handled, and onDestroy closes the database. Each run logs in first when credentials
 * are stored, tries up to ten items while saving the bundle's position after every try, then
 * stamps the change time that AlarmScheduledReceiver compares against. reInit resets the saved
 * bundle outside a run.
 */
package com.braneno.goodfonandroid.services;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.fragments.FragmentNavigationManager;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.http.NameValuePair;

@SuppressWarnings("deprecation")
public class AutoChangeService extends IntentService {
    private static final String SERVICE_NAME = AutoChangeService.class.getSimpleName();

    public AutoChangeService() {
        super(SERVICE_NAME);

    }

    /**
     * Immutable snapshot of the source the automatic changer draws from, filled by
     * PreferencesMan.readDownloadOptions from the auto_* keys.
     */
    public static final class DownloadOptions {
        public final int catalog;
        public final int isort;
        public final SitesManager.Site site;
        public final String filter;
        public final boolean isNsfwEnabled;
        public final String fileName;

        public final FragmentNavigationManager.NavigationItem menuPosition;

        public DownloadOptions(int catalog, int isort, SitesManager.Site site,
                               String filter, boolean isNsfwEnabled, int menuPosition, String fileName) {
            super();
            this.catalog = catalog;
            this.isort = isort;
            this.site = site;
            this.filter = filter;
            this.isNsfwEnabled = isNsfwEnabled;
            this.fileName = fileName;

            // The stored int is an ordinal of NavigationItem; a value outside its range throws
            // ArrayIndexOutOfBoundsException here.
            this.menuPosition = FragmentNavigationManager.NavigationItem.values()[menuPosition];
        }
    }

    /**
     * Resets the bundle for the currently saved options and persists it, so the next run starts
     * from that reset state.
     */
    public static void reInit(Context context) {
        DownloadOptions dopts = PreferencesMan.readDownloadOptions(context);
        final StateBundle bundle = StateBundle.create(context, dopts);
        bundle.reInit();
        bundle.save();
    }

    /**
     * Returns true once loading finished without an exception, even when no bitmap came back and
     * nothing was set; returns false after running out of memory or an IOException.
     */
    private static boolean applyRescaledBitmap(final File file, WallpaperManager wm) {
        boolean success = false;
        Bitmap bmp = null;
        try {
            // Scales to the wallpaper's desired minimum size (the display's when none is asked, as
            // onCreate read it) so the full-size image is not held in memory.
            final int height = LinksHolder.getInstance().getWallpaperMinHeight();
            final int width = LinksHolder.getInstance().getWallpaperMinWidth();
            bmp = BitmapUtils.loadScaledBitmap(file, width, height);
            if (bmp != null) {
                wm.setBitmap(bmp);
            }
            success = true;
        } catch (final OutOfMemoryError e) {
            Utils.log();
            if (bmp != null) {
                bmp.recycle();
                Utils.gc();
            }
        } catch (IOException ioe) {
            Utils.logException();
        } finally {
            if (bmp != null) {
                bmp.recycle();
            }
        }
        return success;
    }

    @Override
    public void onDestroy() {
        Utils.log();
        DataBaseSqlite.getInstance().close();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Utils.log();
        final Context context = getApplicationContext();

        LinksHolder.getInstance().readResources(context);

        // These run before super.onCreate starts the IntentService worker thread, so
        // onHandleIntent always finds the singletons initialised.
        PreferencesMan.init(context);
        DataBaseSqlite.init(context);
        FileCache.init(context);

        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.log();
        final Context context = getApplicationContext();
        // When disabled nothing is fetched, but the change time below is still recorded.
        if (PreferencesMan.getIsAutoEnabled(context)) {
            DownloadOptions dopts = PreferencesMan.readDownloadOptions(context);
            StateBundle bundle = StateBundle.create(context, dopts);

            final SitesManager.Site site = dopts.site;
            final NameValuePair userPass = PreferencesMan.getUserPass(site, context);
            if (userPass != null) {
                // Runs the login on this worker thread with no listener, so fetching starts only
                // after the login call returns.
                Runnable loginRunnable = LoginTask.newLoginRunnable(site, userPass.getName(),
                        userPass.getValue(), null);
                loginRunnable.run();
            }
            File file = null;
            // no wallpaper is applied when the connection is lost while looking for an item
            boolean disconnected = false;
            // Each try moves the bundle on and saves it before the result is checked, so a failed
            // item stays skipped even if the process stops mid-loop; at most ten items are tried
            // per run.
            for (int i = 0; i < 10; ++i) {
                file = bundle.getItem();
                bundle.nextPosition();

                bundle.save();
                if (file != null) {
                    break;
                } else {
                    Utils.log("could not get item " + " bundle: " + bundle.printFields());
                    if (NetworkUtils.isInternetDisonnected(context)) {
                        disconnected = true;
                        break;
                    }
                }
            }
            if (!disconnected) {
                WallpaperManager wm = WallpaperManager.getInstance(context);

                applyRescaledBitmap(file, wm);
            }

        }
        // Recorded on every run, enabled or not, so checkScheduleNext measures the next interval
        // from here.
        PreferencesMan.setLastTimeChanged(context);

    }



}
