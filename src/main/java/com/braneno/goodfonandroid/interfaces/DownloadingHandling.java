package com.braneno.goodfonandroid.interfaces;

/**
 * Receives the events of one download: connecting, start (size in bytes), progress (bytes so far),
 * finish, error and a site-specific alert.
 */
public interface DownloadingHandling {
	void sendConnecting();

	void sendCustomAlert();

	void sendError();

	void sendFinish();

	void sendProgress(int progress);

	void sendStartDownloading(int size);
}
