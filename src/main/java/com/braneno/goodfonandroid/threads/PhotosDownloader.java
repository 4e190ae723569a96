/*
 * Makes sure an image is in the file cache, downloading it when absent, and then hands the file to
 * a weakly held BigSurfaceView. Progress, error and finish messages go through a messenger to the
 * PhotoToLoad's progress handler. The constructor empties the memory cache and creates that
 * handler before the messenger wraps it. Finish is sent on every path through run.
 */
package com.braneno.goodfonandroid.threads;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.handler.StrongMessenger;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotosDownloader implements Runnable {
	
	private final StrongMessenger messenger;
	
	private final PhotoToLoad photoToLoad;
	
	private final WeakReference<BigSurfaceView> surfaceRef;

	public PhotosDownloader(final PhotoToLoad photoToLoad, final WeakReference<BigSurfaceView> surface) {
		MemoryCache.getInstance().evictAll();
		Utils.gc();
		
		photoToLoad.createUiHandler();
		this.messenger = new StrongMessenger(photoToLoad.getHandlerProgress());
		this.photoToLoad = photoToLoad;
		this.surfaceRef = surface;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(PhotosDownloader.class.getName());
		File file;
		file = FileCache.getInstance().get(photoToLoad.getItemInfo(), photoToLoad.getIls());
		if (file==null||!file.exists()) {
			NetworkUtils.downloadFileAndPutFileCache(messenger, photoToLoad);
		}
		// exists() reads the disk again, so a file the download created at this path is used here.
		if (file!=null && file.exists()) {
			final BigSurfaceView surface;
			try {
				// set bmp
				surface = surfaceRef.get();
				if (surface!=null) {
					surface.setBitmapFile(file);
					Utils.log();
				}
			}
			catch (IOException ex) {
				messenger.sendError();
				Utils.logEx();
			}
			finally {
				// In finally, so the progress ends even after an IOException from setBitmapFile.
				messenger.sendFinish();
			}
		} else {
			// the download has reported its error: the progress ends here too
			messenger.sendFinish();
		}
	}
}
