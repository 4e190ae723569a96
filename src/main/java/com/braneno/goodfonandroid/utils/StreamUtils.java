package com.braneno.goodfonandroid.utils;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public final class StreamUtils {
	private StreamUtils() {
		// Only static utils
	}

	/**
	 * Closes the reader and consumes the entity, either may be null; IOExceptions are only logged.
	 */
	public static void silentlyClose(final BufferedReader reader, final HttpEntity entity) {
		if (reader != null) {
			try {
				reader.close();
			} catch (final IOException e) {
				Utils.log();
			}
		}
		if (entity != null) {
			try {
				EntityUtils.consume(entity);
			} catch (final IOException e) {
				Utils.log();
			}
		}
	}
}
