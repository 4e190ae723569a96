/*
 * Downloads an image into the file cache, decodes it for its load state and caches the bitmap in
 * memory under the url. It then posts a BitmapDisplayer to the UI thread. Loaders compare and hash
 * by the url. The finally block always sends finish through the messenger and calls the listener's
 * onFinished, whether the load worked, failed, threw or ran out of memory.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.handler.WeakMessenger;
import com.braneno.goodfonandroid.interfaces.PhotoLoadedListener;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotosLoader implements Runnable {
	
	private static final String CLASS_NAME = PhotosLoader.class.getName();
	
	private final PhotoToLoad photoToLoad;
	
	private final PhotoLoadedListener listener;
	
	private final WeakReference<Activity> activityRef;

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Returns 0 for a null url, which matches equals treating two null urls as equal through
		// TextUtils.equals.
		return this.photoToLoad!=null && this.photoToLoad.getUrl()!=null ? this.photoToLoad.getUrl().hashCode() : 0;
	}
	
	@Override
	public boolean equals(final Object o) {
		// Objects that are not PhotosLoader fall back to identity.
		return o!=null && o instanceof PhotosLoader ? TextUtils.equals(((PhotosLoader)o).photoToLoad.getUrl(), this.photoToLoad.getUrl()) : super.equals(o);
	}
	
	public PhotosLoader(final WeakReference<Activity> activityRef, final PhotoToLoad photoToLoad, final PhotoLoadedListener listener) {
		this.photoToLoad = photoToLoad;
		this.listener = listener;
		this.activityRef = activityRef;
	}
	
	public final PhotoToLoad getPhotoToLoad() {
		return photoToLoad;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Thread.currentThread().setName(CLASS_NAME);
		
		final WeakMessenger messenger = new WeakMessenger(photoToLoad.getHandlerProgress());
		try {
			Bitmap bmp;
			// get bmp
			if (NetworkUtils.downloadFileAndPutFileCache(messenger, photoToLoad)) {
				File file;
				final ItemInfo ii = photoToLoad.getItemInfo();
				file = FileCache.getInstance().get(ii, photoToLoad.getIls());
				bmp = BitmapUtils.getBitmapFromFile(file, photoToLoad.getIls());
			}
			else {
				bmp = null;
			}
			if (bmp!=null) {
				// put bmp to the cache
				MemoryCache.getInstance().put(photoToLoad.getUrl(), bmp);
				// set image bmp
				final Activity activity = activityRef.get();
				if (activity==null) {
					Utils.log();
				}
				else {
					final BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.tryGetImageView(), photoToLoad.getItemInfo(), activity);
					// The displayer runs on the UI thread, because views can only be changed
					// there.
					Utils.runOnUI(activity, bd);
				}
			}
			else {
				Utils.log("error get bmp from url: " + photoToLoad.getUrl());
			}
		}
		catch (OutOfMemoryError ex) {
			// An OutOfMemoryError empties the memory cache; the image is not retried here.
			MemoryCache.getInstance().evictAll();
		}
		catch (Exception ex) {
			Utils.logEx();
		}
		finally {
			messenger.sendFinish();
			if (this.listener!=null) {
				this.listener.onFinished();
			}
		}
	}
}
