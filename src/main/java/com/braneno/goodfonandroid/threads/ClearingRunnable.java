package com.braneno.goodfonandroid.threads;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

/**
 * Empties the file cache folder, its database records and the memory cache, then tells the
 * listener (on this thread).
 */
public final class ClearingRunnable implements Runnable {

	public interface OnClearEndedListener {
		void onClearEnded();
	}

	private final File cacheDir;
	private final OnClearEndedListener listener;

	/**
	 * listener may be null.
	 */
	public ClearingRunnable(final File cacheDir, final OnClearEndedListener listener) {
		this.cacheDir = cacheDir;
		this.listener = listener;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(ClearingRunnable.class.getSimpleName());
		final File[] files = cacheDir.listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isFile() && !file.delete()) {
					Utils.log("cant delete " + file.getAbsolutePath());
				}
			}
		}
		DataBaseSqlite.getInstance().clearFileCacheRecords();
		MemoryCache.getInstance().evictAll();
		if (listener != null) {
			listener.onClearEnded();
		}
	}
}
