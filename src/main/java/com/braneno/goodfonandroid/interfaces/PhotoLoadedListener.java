package com.braneno.goodfonandroid.interfaces;

/**
 * Told when a photo load has ended, whether it succeeded or not.
 */
public interface PhotoLoadedListener {
	void onFinished();
}
