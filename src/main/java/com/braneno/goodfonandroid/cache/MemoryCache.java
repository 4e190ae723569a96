package com.braneno.goodfonandroid.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by url (or label), least recently used dropped first, sized in bytes to an eighth of the
 * heap.
 */
public final class MemoryCache extends LruCache<String, Bitmap> {

	private static final class InstanceHolder {
		static final MemoryCache INSTANCE = new MemoryCache((int) Math.min(Integer.MAX_VALUE,
				Runtime.getRuntime().maxMemory() / 8));
	}

	private MemoryCache(final int maxBytes) {
		super(maxBytes);
	}

	public static MemoryCache getInstance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	protected int sizeOf(final String key, final Bitmap value) {
		return value.getByteCount();
	}
}
