/*
 * Loads a small thumbnail from the file cache and reports the result through an SdLoaderListener.
 * It works either for a weakly held image view or, without a view, for a url already in the
 * processed set. Equality and hash code both use the item's small-thumbnail url, so two loaders
 * for the same thumbnail compare equal. On a failure the listener's onError decides whether to try
 * again; if it declines, the cached file is deleted and the listener is told the image was not
 * found.
 */
package com.braneno.goodfonandroid.threads;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.listeners.SdLoaderListener;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public final class BitmapSdLoader implements Runnable {
	
	private final SdLoaderListener listener;
	
	private final WeakReference<ImageView> imvRef;
	
	@Override
	public final int hashCode() {
		// Falls back to 0 when the listener, its item or the url is null.
		return listener!=null && listener.getIi()!=null && listener.getIi().url_small!=null ? listener.getIi().url_small.hashCode() : 0;
	}
	
	@Override
	public final boolean equals(final Object o) {
		return o!=null && o instanceof BitmapSdLoader ? ((BitmapSdLoader)o).listener.getIi().url_small.equals(listener.getIi().url_small) : super.equals(o);
	}

	public BitmapSdLoader(final SdLoaderListener listener, final ImageView imageView) {
		this.listener = listener;
		if (imageView!=null) {
			imvRef = new WeakReference<ImageView>(imageView);
		}
		else {
			imvRef = null;
		}
	}

	/**
	 * Loads the small thumbnail from the file cache while the view still shows this item;
	 * without a view, loads it only if its url has already been processed.
	 */
	@Override
	public final void run() {
		
		if (imvRef!=null) {
			final ImageView imv = imvRef.get();
			if (imv != null && imv.getTag()!=null) {
				// load
				while (imv.getTag()!=null && imv.getTag().equals(listener.getIi().url_small)) {
					try {
						load(imv);
						break;
					}
					catch(Exception ex) {
						Utils.log("exception on bitmap sd loader " + ex.getMessage());
						MemoryCache.getInstance().evictAll();
						if (listener.onError()) {
							continue;
						}
						else {
							final File file;
							try {
								// Deletes the cached small thumbnail that failed to load;
								// onNotFound runs in the finally block even if the lookup or the
								// delete throws.
								file = FileCache.getInstance().get(listener.getIi(), ItemLoadState.small_thumb);
								if (file.exists()) {
									if (!file.delete()) {
										Utils.log("cant delete file " + file.getAbsolutePath());
									}
								}
							}
							finally {
								listener.onNotFound(imv);
							}
							break;
						}
					}
				}
			}
		}
		else {
			if (ImageLoader.pUrlsProcessed.contains(listener.getIi().url_small)) {
				// load
				load(null);
			}
		}
	}
	
	/**
	 * Reports onNotFound when the file cache yields no bitmap, otherwise onSuccess; imv is null
	 * when called from the branch without a view.
	 */
	private final void load(final ImageView imv) {
		final Bitmap result = FileCache.getInstance().getBitmapFromFile(listener.getIi(), ItemLoadState.small_thumb);
		if (result==null) {
			listener.onNotFound(imv);
		}
		else {
			listener.onSuccess(result, imv);
		}
	}
}
