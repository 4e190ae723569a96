/*
 * Connecting in the constructor starts a one-shot sequence: the scanner calls back once connected,
 * that callback scans the single path, and the completion callback disconnects, so each instance
 * handles exactly one file.
 */
package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner add one saved file to the gallery, then disconnects.
 */
public final class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {
	private final String path;
	private final MediaScannerConnection connection;

	public MyMediaConnectorClient(final Context context, final String path) {
		this.path = path;
		// The application context keeps the connection from holding on to an Activity while the
		// scan runs.
		this.connection = new MediaScannerConnection(context.getApplicationContext(), this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(final String scannedPath, final Uri uri) {
		connection.disconnect();
	}
}
