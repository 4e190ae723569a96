/*
 * Queues the given PhotosLoader on ImageLoader's network worker whenever this runnable is run.
 */
package com.braneno.goodfonandroid.listeners;

import com.braneno.goodfonandroid.threads.PhotosLoader;
import com.braneno.goodfonandroid.utils.ImageLoader;

/**
 * Hands a thumbnail's network load to ImageLoader's network worker.
 */
public final class ExecutePhotosLoaderRunnable implements Runnable {
	private final PhotosLoader photosLoader;

	public ExecutePhotosLoaderRunnable(final PhotosLoader photosLoader) {
		this.photosLoader = photosLoader;
	}

	@Override
	public final void run() {
		ImageLoader.getInstance().executePhotosLoader(photosLoader);
	}
}
