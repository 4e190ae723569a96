package com.braneno.goodfonandroid.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.threads.ClearingRunnable;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Downloaded pictures on storage: one file per item and size in the cache folder, each recorded in
 * the database and trimmed to the size limit of the settings; and the save folder of downloads.
 */
public final class FileCache {
	private static final Pattern NOT_FILE_CHAR = Pattern.compile("[^A-Za-z0-9.\\-]");
	private static final String SAVE_FOLDER = "GoodFon";
	private static FileCache instance;

	private final Context context;
	private final File cacheDir;

	private FileCache(final Context context) {
		this.context = context;
		final File external = context.getExternalCacheDir();
		final File base = external != null ? external : context.getCacheDir();
		cacheDir = new File(base, "images");
		if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
			Utils.log("cant create cache dir " + cacheDir.getAbsolutePath());
		}
	}

	/**
	 * Keeps the application context; later calls keep the first instance.
	 */
	public static synchronized void init(final Context context) {
		if (instance == null) {
			instance = new FileCache(context.getApplicationContext());
		}
	}

	/**
	 * Throws until init(Context) has run once.
	 */
	public static synchronized FileCache getInstance() {
		if (instance == null) {
			throw new RuntimeException("init(Context) must be called first");
		}
		return instance;
	}

	/**
	 * The file is named after the url of that size without its scheme, e.g.
	 * "img1.goodfon.ru_image_123-300x188.jpg"; an item without that url is named by its thumbnail
	 * url and the size. The file may not exist.
	 */
	public File get(final ItemInfo ii, final ItemLoadState ils) {
		final String url = PhotoToLoad.getUrlFromState(ils, ii);
		final String name;
		if (url != null && url.contains("/")) {
			name = toFileName(url);
		} else {
			name = ils.name() + '_' + toFileName(String.valueOf(ii.url_small));
		}
		return new File(cacheDir, name);
	}

	private static String toFileName(final String url) {
		final int scheme = url.indexOf("://");
		final String rest = scheme >= 0 ? url.substring(scheme + 3) : url;
		return NOT_FILE_CHAR.matcher(rest).replaceAll("_");
	}

	/**
	 * Null when the file is absent or cannot be decoded.
	 */
	public Bitmap getBitmapFromFile(final ItemInfo ii, final ItemLoadState ils) {
		final File file = get(ii, ils);
		return file.exists() ? BitmapUtils.getBitmapFromFile(file, ils) : null;
	}

	/**
	 * Records the file, then deletes the other cached files with their records, smallest first,
	 * while the folder is over the limit of the settings (in MB). Files still being written
	 * (".tmp") stay.
	 */
	public synchronized void put(final File file, final int kBytes) {
		final DataBaseSqlite db = DataBaseSqlite.getInstance();
		db.addFileCacheRecord(file.getAbsolutePath(), kBytes);
		final long limit = PreferencesMan.getFileCacheSize(context) * 1024L * 1024L;
		final File[] listed = cacheDir.listFiles();
		if (listed == null) {
			return;
		}
		long size = 0;
		final List<File> others = new ArrayList<File>();
		for (final File f : listed) {
			size += f.length();
			if (!f.getName().endsWith(".tmp") && !f.getAbsolutePath().equals(file.getAbsolutePath())) {
				others.add(f);
			}
		}
		Collections.sort(others, new Comparator<File>() {
			@Override
			public int compare(final File a, final File b) {
				return Long.compare(a.length(), b.length());
			}
		});
		for (final File cached : others) {
			if (size <= limit) {
				break;
			}
			size -= cached.length();
			if (cached.delete()) {
				db.deleteFileCacheRecord(cached.getAbsolutePath());
			} else {
				Utils.log("cant delete " + cached.getAbsolutePath());
			}
		}
	}

	/**
	 * Copies a file (a finished download) to the item's cache file of that size, unless it is
	 * there already.
	 */
	public void copyToFileCache(final File source, final ItemInfo ii, final ItemLoadState ils) {
		final File target = get(ii, ils);
		if (target.exists() || !source.exists()) {
			return;
		}
		final File tmp = new File(cacheDir, target.getName() + ".tmp");
		try {
			try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(tmp)) {
				final byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
			if (tmp.renameTo(target)) {
				put(target, (int) (target.length() >> 10));
			}
		} catch (final IOException e) {
			Utils.logEx("copy to the file cache failed", e);
		} finally {
			if (tmp.exists() && !tmp.delete()) {
				Utils.log();
			}
		}
	}

	/**
	 * The file in the save folder. The folder is a "GoodFon" folder under the public Pictures
	 * folder, remembered in the settings on first use.
	 */
	public File getSavedFile(final String fileName) {
		String path = PreferencesMan.getSavePath(context);
		if (path.isEmpty()) {
			final File dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), SAVE_FOLDER);
			PreferencesMan.setSavePath(context, dir);
			path = dir.getAbsolutePath();
		}
		final File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Utils.log("cant create save dir " + path);
		}
		return new File(dir, fileName);
	}

	public boolean haveNoSDCard() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The size of the cache folder in kB.
	 */
	public int getCurrentCacheSize() {
		long bytes = 0;
		final File[] files = cacheDir.listFiles();
		if (files != null) {
			for (final File f : files) {
				bytes += f.length();
			}
		}
		return (int) (bytes >> 10);
	}

	/**
	 * Empties the cache folder, its records and the memory cache on a new thread; the listener (may
	 * be null) is told at the end.
	 */
	public void clear(final ClearingRunnable.OnClearEndedListener listener) {
		new Thread(new ClearingRunnable(cacheDir, listener)).start();
	}
}
