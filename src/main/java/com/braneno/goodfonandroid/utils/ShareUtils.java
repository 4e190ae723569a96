/*
 * VkShareUrl opens VK's share page with the item's site address as a query value. VkSharePhoto and
 * setDesktopWallpaper each start their own thread, download through NetworkUtils, and report back
 * with toasts or on the UI thread. The shared photo stays in FileCache and is recorded there,
 * while the wallpaper goes to a file in the cache directory that is deleted whether or not it was
 * applied.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.interfaces.UpLoadListener;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * Sharing a wallpaper to VK (its page in the browser, its picture to the VK app) and setting it as
 * the desktop wallpaper. Downloads run on a new thread.
 */
public final class ShareUtils {
	private static final String VK_SHARE = "http://vk.com/share.php?url=";
	private static final String VK_PACKAGE = "com.vkontakte.android";

	private ShareUtils() {
		// Only static utils
	}

	public static void VkShareUrl(final Activity activity, final ItemInfo ii) {
		try {
			// URL-encoding makes the site address a single query value; for example "a b&c"
			// becomes "a+b%26c".
			final Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(VK_SHARE + URLEncoder.encode(ii.url_site, "UTF-8")));
			activity.startActivity(intent);
		} catch (final UnsupportedEncodingException | ActivityNotFoundException e) {
			// Both failures are only logged, and the user sees no toast.
			Utils.logEx("cant share " + ii.url_site, e);
		}
	}

	/**
	 * Hands the original picture (downloaded into the file cache when missing) to the VK app; the
	 * listener is told on the UI thread once it is handed over.
	 */
	public static void VkSharePhoto(final Activity activity, final ItemInfo ii, final UpLoadListener listener) {
		// Only a weak reference reaches the thread, so a closed activity can be collected during
		// the download; it is checked again once the download ends.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = FileCache.getInstance().get(ii, ItemLoadState.original_size);
				boolean present = file.exists();
				// The download runs only when the cache lacks the file. Its size is recorded in
				// KiB, so 3,145,728 bytes >> 10 gives 3072.
				if (!present && NetworkUtils.downloadToFile(file, ii.url_original, ii)) {
					FileCache.getInstance().put(file, (int) (file.length() >> 10));
					present = true;
				}
				final Activity lActivity = activityRef.get();
				if (lActivity == null) {
					Utils.log();
					return;
				}
				if (!present) {
					Utils.alert(lActivity, R.string.could_not_load_image_);
					return;
				}
				Utils.runOnUI(lActivity, new Runnable() {
					@Override
					public void run() {
						final Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						// Limiting the intent to the VK package makes startActivity throw
						// ActivityNotFoundException when that app is absent, which becomes the
						// not-installed toast.
						intent.setPackage(VK_PACKAGE);
						try {
							lActivity.startActivity(intent);
							// The listener is told only after the activity has started; on the
							// not-installed path it is never called.
							listener.onEndUpLoad();
						} catch (final ActivityNotFoundException e) {
							Utils.alert(lActivity, R.string.vk_not_installed);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Downloads the wallpaper at the size nearest to sizes ("WxH"), sets it scaled to the
	 * wallpaper's size and records it in the applied history.
	 */
	public static void setDesktopWallpaper(final Activity activity, final ItemInfo ii, final String sizes) {
		// The thread uses only the application context, ii and sizes, so the activity is not held
		// after this method returns.
		final Context context = activity.getApplicationContext();
		Utils.alert(activity, R.string.applying);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("setDesktopWallpaper");
				// Naming the file from site id and sid keeps items apart; the finally block
				// deletes it on every path.
				final File file = new File(context.getCacheDir(), "desktop_" + ii.site_id + '_' + ii.sid + ".jpg");
				boolean applied = false;
				Bitmap bmp = null;
				try {
					final String url = SitesManager.getUrlForSizes(ii, SitesManager.getPossibleSizes(ii, sizes));
					if (NetworkUtils.downloadToFile(file, url, ii)) {
						final WallpaperManager wm = WallpaperManager.getInstance(context);
						int width = wm.getDesiredMinimumWidth();
						int height = wm.getDesiredMinimumHeight();
						// When the manager reports zero or less for either side, both sides come
						// from the LinksHolder minimums instead.
						if (width <= 0 || height <= 0) {
							width = LinksHolder.getInstance().getWallpaperMinWidth();
							height = LinksHolder.getInstance().getWallpaperMinHeight();
						}
						bmp = BitmapUtils.loadScaledBitmap(file, width, height);
						// A null bitmap leaves applied false without throwing, so the failure
						// toast is shown.
						if (bmp != null) {
							wm.setBitmap(bmp);
							final DataBaseSqlite db = DataBaseSqlite.getInstance();
							// The history is written only after setBitmap returns; if setBitmap
							// throws IOException, both database calls are skipped.
							db.addItem(ii, ii.index);
							db.addApplyLast();
							applied = true;
						}
					}
				} catch (final IOException | RuntimeException e) {
					Utils.logEx("cant set the wallpaper " + ii.url_original, e);
				} finally {
					if (bmp != null) {
						// Recycling after setBitmap frees the pixels on success and failure alike.
						bmp.recycle();
					}
					if (file.exists() && !file.delete()) {
						Utils.log();
					}
				}
				// This runs on the worker thread; Utils.alert posts the toast to the main looper.
				Utils.alert(context, applied ? R.string.wallpaper_applied : R.string.could_not_load_image_);
			}
		}).start();
	}
}
