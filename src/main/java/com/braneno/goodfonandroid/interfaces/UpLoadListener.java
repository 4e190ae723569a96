package com.braneno.goodfonandroid.interfaces;

/**
 * Told on the UI thread when a picture has been handed over for sharing.
 */
public interface UpLoadListener {
	void onEndUpLoad();
}
