/*
 * Central store for the app's settings in the default SharedPreferences, reached two ways: static
 * helpers that look the preferences up from a Context on each call, and a singleton that keeps one
 * SharedPreferences and must be created with init before getInstance. It holds per-site
 * credentials and login switches, the auto_* source snapshot the automatic changer turns into
 * DownloadOptions, the changer's saved page and position, interval, enabled flag and last change
 * time, plus display and cache settings. readPreferences copies startup settings and
 * screen-derived sizes into LinksHolder and queues the logins that are needed.
 */
package com.braneno.goodfonandroid.sites;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;

import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PreferencesMan {
    private static PreferencesMan instance;
    private SharedPreferences preferences;

    public static NameValuePair getUserPass(SitesManager.Site site, Context context) {
        final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        return getUserPass(site, pm);
    }

    /**
     * Returns null unless both name and password are non-empty; badfon shares the goodfon keys,
     * and a site without a case also gives null.
     */
    private static NameValuePair getUserPass(SitesManager.Site site, SharedPreferences pm) {
        String name = "";
        String pass = "";
        switch (site) {
            case badfon:
            case goodfon:
                name = pm.getString("prefs_username_GoodFon", "");
                pass = pm.getString("prefs_password_GoodFon", "");
                break;
            case wallbase:
                name = pm.getString("prefs_username_wallbase", "");
                pass = pm.getString("prefs_password_wallbase", "");
                break;
            case deviantart:
                name = pm.getString("prefs_username_deviantart", "");
                pass = pm.getString("prefs_password_deviantart", "");
                break;

            default:
                break;
        }

        return name.isEmpty() || pass.isEmpty() ? null : new BasicNameValuePair(name, pass);
    }

    /**
     * Reverse of setCurrentSourceToAuto. With nothing saved the defaults give catalog 0, sort 0,
     * the first Site constant, an empty filter and NSFW off. The site is kept as an ordinal, so
     * reordering Site changes which site a saved value means, and an out-of-range value throws.
     */
    public static AutoChangeService.DownloadOptions readDownloadOptions(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int catalog = pref.getInt("auto_catalog", 0);
        int isort = pref.getInt("auto_isort", 0);
        SitesManager.Site site = SitesManager.Site.values()[pref.getInt("auto_site", 0)];
        String filter = pref.getString("auto_filter", "");
        boolean isNsfwEnabled = pref.getBoolean("auto_nsfw_enabled", false);
        int menuPosition = pref.getInt("auto_menu_position", 0);
        String fileName = pref.getString("auto_foldername", "");

        return new AutoChangeService.DownloadOptions(catalog, isort, site, filter, isNsfwEnabled, menuPosition,
                fileName);
    }

    /**
     * Copies the current browsing state from LinksHolder into the auto_* keys that
     * readDownloadOptions reads; a null folderName leaves the previously saved folder in place,
     * and apply writes to disk asynchronously.
     */
    public final void setCurrentSourceToAuto(int position, String folderName) {

        int catalog = LinksHolder.getInstance().getCatalog();
        int isort = LinksHolder.getInstance().getIsort();
        int site = LinksHolder.getInstance().getSite().ordinal();
        boolean isNsfwEnabled = LinksHolder.getInstance().isNsfwEnabled();
        String filter = LinksHolder.getInstance().getFilter();

        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("auto_catalog", catalog);
        edit.putInt("auto_isort", isort);
        edit.putInt("auto_site", site);
        edit.putString("auto_filter", filter);
        edit.putBoolean("auto_nsfw_enabled", isNsfwEnabled);
        edit.putInt("auto_menu_position", position);
        if (folderName != null) {
            edit.putString("auto_foldername", folderName);
        }
        edit.apply();

    }

    /**
     * Minutes, default 60; AlarmScheduledReceiver multiplies this by 60,000.
     */
    public static int getAutoInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("auto_changing_interval", 60);
    }

    public static String getSavePath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("application_save_dir", "");
    }

    public static void setSavePath(Context context, File saveDir) {
        // commit writes synchronously, unlike the apply used by several other setters here.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("application_save_dir", saveDir.getAbsolutePath()).commit();
    }

    public static int getFileCacheSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_filecache_size", 50);
    }

    /**
     * Flags are stored as onClose0 to onCloseN-1 plus a count; e.g. {true, false} writes
     * onClose0=true, onClose1=false, onCloseCount=2. A shorter array leaves higher-numbered keys
     * in place, but the count hides them.
     */
    public static void setOnCloseOpts(SharedPreferences pm, boolean[] options) {
        SharedPreferences.Editor editor = pm.edit();
        for (int i = 0; i < options.length; ++i) {
            editor.putBoolean("onClose" + i, options[i]);
        }
        editor.putInt("onCloseCount", options.length);
        editor.commit();
    }

    public static boolean[] getOnCloseOpts(SharedPreferences pm) {
        boolean[] options = null;
        int count = pm.getInt("onCloseCount", 0);
        // Gives null, not an empty array, when no count is saved or an empty array was stored.
        if (count > 0) {
            options = new boolean[count];
            for (int i = 0; i < count; ++i) {
                options[i] = pm.getBoolean("onClose" + i, false);
            }
        }

        return options;
    }

    /**
     * Needs both: LinksHolder reports the site as not logged in and the site's login switch is on.
     * badfon has no switch case, so it never needs a login here.
     */
    private static boolean isNeedLogin(SitesManager.Site site, SharedPreferences pm) {
        boolean needlogin = false;
        if (LinksHolder.getInstance().isNotLogined(site)) {
            boolean isLoginEnabled = false;
            switch (site) {
                case goodfon:
                    isLoginEnabled = pm.getBoolean("prefs_login_GoodFon", false);
                    break;
                case wallbase:
                    isLoginEnabled = pm.getBoolean("prefs_login_wallbase", false);
                    break;
                case deviantart:
                    isLoginEnabled = pm.getBoolean("prefs_login_deviantart", false);
                    break;
                default:
                    Utils.log("no isLoginEnabled for " + site);
                    break;
            }
            if (isLoginEnabled) {
                needlogin = true;
            }
        }
        return needlogin;
    }

    public static void doLogin(SharedPreferences pm, SitesManager.Site site, LoginTask.LoginTaskListener listener) {
        // A needed login runs on a new thread, with the listener handed to LoginTask; when none is
        // needed the listener is told success at once on the caller's thread.
        if (isNeedLogin(site, pm)) {
            NameValuePair up = getUserPass(site, pm);
            if (up != null) {
                new Thread(LoginTask.newLoginRunnable(site, up.getName(),
                        up.getValue(), listener)).start();
            }
        } else {
            if (listener != null) {
                listener.onLoginEnd(true);
            }
        }
    }

    /**
     * Pairs with writeAutoOptions; both keys default to 0, so a fresh install starts at page 0,
     * position 0.
     */
    public static void readAutoOptions(StateBundle savedStateBundle, Context context) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        savedStateBundle.setLastPage(pm.getInt("auto_last_page", 0));
        savedStateBundle.setLastPosition(pm.getInt("auto_last_position", 0));
    }

    public static void writeAutoOptions(StateBundle savedStateBundle, Context context) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("auto_last_page", savedStateBundle.getPage());
        ed.putInt("auto_last_position", savedStateBundle.getPosition());
        ed.apply();
    }

    public static Boolean getIsAutoEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_enabled", false);
    }

    public static void setAutoEnabled(Context c, Boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("auto_enabled", checked).apply();
    }

    /**
     * Throws instead of creating the instance, because the SharedPreferences come from the Context
     * passed to init.
     */
    public static PreferencesMan getInstance() {
        if (instance == null) {
            synchronized (PreferencesMan.class) {
                if (instance == null) {
                    throw new RuntimeException("call init first");
                }
            }
        }
        return instance;
    }

    /**
     * Repeated calls keep the first instance and the preferences from the first Context.
     */
    public static void init(Context context) {
        synchronized (PreferencesMan.class) {
            if (instance == null) {
                instance = new PreferencesMan();
                instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
        }
    }

    /**
     * Generates a random UUID on first use and commits it, so later calls return the same id.
     */
    public final String getUniqueId() {
        String id = preferences.getString("uid", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("uid", id).commit();
        }
        return id;
    }

    public final String getGoodFonSessionId() {
        return preferences.getString("uid_goodfon_session", "");
    }

    public static int readPreferences(GoodFonActivityMain activity, Executor executor) {
        Utils.log();
        final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity);

        boolean optionsNsfw = pm.getBoolean("goodfon_nsfw", false);
        LinksHolder.getInstance().setIsNsfwEnabled(optionsNsfw);

        boolean showComments = pm.getBoolean("show_comments", true);
        LinksHolder.getInstance().setShowComments(showComments);

        activity.isFull();

        for (SitesManager.Site site : SitesManager.Site.values()) {

            if (isNeedLogin(site, pm)) {
                final NameValuePair userPass = getUserPass(site, pm);
                if (userPass != null) {
                    executor.execute(LoginTask.newLoginRunnable(site, userPass.getName(), userPass.getValue(), null));
                }
            }

        }

        // The wallpaper size string is the default display's width and height joined by "x", e.g.
        // "1080x1920".
        final Display display = activity.getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        int screeSize = Math.min(width, height);

        String screenSizeS = Integer.toString(width) + "x" + Integer.toString(height);

        LinksHolder.getInstance().setWallpaperSizes(screenSizeS);

        // The "size" switch, on by default, gives a third of the shorter side; off gives a quarter
        // via >> 2. Example: 1080x1920 gives 360, or 270.
        final boolean isQuarterThumbs = !pm.getBoolean("size", true);

        if (isQuarterThumbs) {
            LinksHolder.getInstance().setThumbSize(screeSize >> 2);
        } else {
            LinksHolder.getInstance().setThumbSize(screeSize / 3);
        }

        // Stored as a string and parsed, so a non-numeric value throws NumberFormatException.
        final int siteOrdinal = Integer.parseInt(pm.getString("application_source_on_start", "0"));
        return siteOrdinal;
    }

    public final String getUsername(SitesManager.Site site) {
        switch (site) {
            case goodfon:
                return preferences.getString("prefs_username_GoodFon", "");
            default:
                // Only goodfon is handled; every other site throws.
                throw new RuntimeException("not realized " + site);
        }
    }

    public final void setGoodfonSessionId(String sess) {
        if (preferences != null) {
            preferences.edit().putString("uid_goodfon_session", sess).commit();
        }
    }

    public static long getLastTimeChanged(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("autoLastTimeChanged", 0);
    }

    /**
     * Wall-clock milliseconds, compared with System.currentTimeMillis in
     * AlarmScheduledReceiver.checkScheduleNext.
     */
    public static void setLastTimeChanged(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("autoLastTimeChanged", System.currentTimeMillis()).apply();
    }

}
