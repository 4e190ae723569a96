package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.listeners.SdLoaderListener;
import com.braneno.goodfonandroid.threads.BitmapSdLoader;
import com.braneno.goodfonandroid.threads.PhotosLoader;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads grid thumbnails: from the memory cache at once, else from the file cache on the disk
 * worker, else (through SdLoaderListener) from the network on the network worker.
 */
public final class ImageLoader {
	/**
	 * The thumbnail urls being loaded now.
	 */
	public static final Set<String> pUrlsProcessed = Collections.synchronizedSet(new HashSet<String>());

	private static final class InstanceHolder {
		static final ImageLoader INSTANCE = new ImageLoader();
	}

	private final ThreadPoolExecutor diskWorker = newWorker(1);
	private final ThreadPoolExecutor networkWorker = newWorker(3);

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static ThreadPoolExecutor newWorker(final int threads) {
		return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable r) {
						final Thread thread = new Thread(r);
						thread.setDaemon(true);
						return thread;
					}
				});
	}

	/**
	 * Shows the item's thumbnail in the view. The view is tagged with ii.url_small, so a load that
	 * ends after the view was reused for another item leaves it alone.
	 */
	public void displayImage(final Activity activity, final ItemInfo ii, final ImageView imageView,
			final ProgressBar progressBar) {
		final String url = ii.url_small;
		imageView.setTag(url);
		final Bitmap bmp = url != null ? MemoryCache.getInstance().get(url) : null;
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			imageView.setImageDrawable(null);
			if (url != null) {
				pUrlsProcessed.add(url);
				submit(diskWorker, new BitmapSdLoader(new SdLoaderListener(new WeakReference<Activity>(activity),
						pUrlsProcessed, ii, progressBar), imageView));
			}
		}
	}

	/**
	 * Queues a network load, unless one for the same url is waiting already. Called on the UI
	 * thread, it first makes the load's progress handler there.
	 */
	public void executePhotosLoader(final PhotosLoader photosLoader) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			photosLoader.getPhotoToLoad().createUiHandler();
		}
		submit(networkWorker, photosLoader);
	}

	private static void submit(final ThreadPoolExecutor worker, final Runnable task) {
		if (!worker.getQueue().contains(task)) {
			worker.execute(task);
		}
	}
}
