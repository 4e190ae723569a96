package com.braneno.goodfonandroid.threads;

import android.os.Handler;
import android.os.Message;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * Drives a SlideShowHandler over a catalog's items, from the first again after the last: each item's
 * wall-size bitmap is put in the memory cache, then the item goes to the handler as msg.obj, and the
 * next one follows a few seconds later, until stop().
 */
public final class SlideShowWorker implements Runnable {
	/** The time each picture is shown, in ms. */
	private static final long DELAY = 5000;
	/** The wait after an item that could not be loaded or an empty catalog, in ms. */
	private static final long RETRY_DELAY = 1000;

	private final int catalog;
	private final Handler handler;
	private final SimpleDownloader downloader = new SimpleDownloader();
	private volatile boolean isStopped;
	private volatile Thread thread;

	public SlideShowWorker(final int catalog, final Handler handler) {
		this.catalog = catalog;
		this.handler = handler;
	}

	@Override
	public void run() {
		thread = Thread.currentThread();
		thread.setName(SlideShowWorker.class.getSimpleName());
		int position = 0;
		try {
			while (!isStopped) {
				final int size = LinksHolder.getInstance().getSize(catalog);
				if (position >= size) {
					position = 0;
				}
				final ItemInfo ii = size > 0 ? LinksHolder.getInstance().getItemInfo(catalog, position) : null;
				++position;
				if (ii != null && ii.url_original == null) {
					parse(ii);
				}
				if (ii != null && downloader.downloadToMemoryCache(ii) && !isStopped) {
					final Message msg = handler.obtainMessage();
					msg.obj = ii;
					handler.sendMessage(msg);
					Thread.sleep(DELAY);
				} else {
					Thread.sleep(RETRY_DELAY);
				}
			}
		} catch (final InterruptedException e) {
			Utils.log("slideshow stopped");
		}
	}

	/**
	 * Completes an item whose picture urls are not known yet (a badfon list item).
	 */
	private static void parse(final ItemInfo ii) {
		try {
			ImageParser.createImageParser(SitesManager.getSite(ii), ii).parse();
		} catch (final RuntimeException e) {
			Utils.logEx("cant parse " + ii.url_site, e);
		}
	}

	/**
	 * Ends the show; no message is sent after this returns, except one being sent now.
	 */
	public void stop() {
		isStopped = true;
		final Thread running = thread;
		if (running != null) {
			running.interrupt();
		}
	}
}
