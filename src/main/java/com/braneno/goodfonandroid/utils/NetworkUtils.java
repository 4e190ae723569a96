package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.sites.SitesManager;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Downloads to files with the site's cookies, and the connection state. A download is written to
 * a ".tmp" file that is renamed only when it is complete, so a failed download leaves no file.
 */
public final class NetworkUtils {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/** Progress is reported at most once per this many bytes. */
	private static final int PROGRESS_STEP = 32 * 1024;

	private NetworkUtils() {
		// Only static utils
	}

	public static boolean isInternetDisonnected(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info == null || !info.isConnected();
	}

	public static boolean downloadToFile(final File file, final String url, final ItemInfo ii) {
		return download(url, null, ii, file);
	}

	/**
	 * Reports connecting, the start with the length, the progress in bytes and any error to the
	 * messenger; the caller sends the finish.
	 */
	public static boolean downloadFromUrlMessenger(final String url, final DownloadingHandling messenger,
			final ItemInfo ii, final File file) {
		return download(url, messenger, ii, file);
	}

	/**
	 * Downloads the picture into its file cache file and records it there.
	 */
	public static boolean downloadFileAndPutFileCache(final DownloadingHandling messenger, final PhotoToLoad photoToLoad) {
		final File file = FileCache.getInstance().get(photoToLoad.getItemInfo(), photoToLoad.getIls());
		final boolean done = download(photoToLoad.getUrl(), messenger, photoToLoad.getItemInfo(), file);
		if (done) {
			FileCache.getInstance().put(file, (int) (file.length() >> 10));
		}
		return done;
	}

	private static boolean download(final String url, final DownloadingHandling messenger, final ItemInfo ii,
			final File file) {
		if (url == null || file == null) {
			Utils.log("nothing to download " + url);
			if (messenger != null) {
				messenger.sendError();
			}
			return false;
		}
		final File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			Utils.log("cant create " + dir.getAbsolutePath());
		}
		// one ".tmp" file per thread: two loads of one url at once must not write into the same file
		final File tmp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection connection = null;
		boolean done = false;
		try {
			if (messenger != null) {
				messenger.sendConnecting();
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			SitesManager.setCookies(ii.site_id, connection);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Utils.log("response " + code + " for " + url);
				if (messenger != null) {
					// a site that refuses the picture gets its own alert
					if (code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_UNAUTHORIZED) {
						messenger.sendCustomAlert();
					}
					messenger.sendError();
				}
				return false;
			}
			final int length = connection.getContentLength();
			if (messenger != null) {
				messenger.sendStartDownloading(length);
			}
			final int total = copy(connection.getInputStream(), tmp, messenger);
			if (length >= 0 && total != length) {
				throw new IOException("got " + total + " of " + length + " bytes");
			}
			if (messenger != null) {
				messenger.sendProgress(total);
			}
			if (file.exists() && !file.delete()) {
				Utils.log("cant replace " + file.getAbsolutePath());
			}
			done = tmp.renameTo(file);
			if (!done && messenger != null) {
				messenger.sendError();
			}
		} catch (final IOException | RuntimeException e) {
			Utils.logEx("download failed " + url, e);
			if (messenger != null) {
				messenger.sendError();
			}
		} finally {
			if (tmp.exists() && !tmp.delete()) {
				Utils.log();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return done;
	}

	/**
	 * Writes the stream to the file and closes both; returns the bytes written.
	 */
	private static int copy(final InputStream input, final File file, final DownloadingHandling messenger)
			throws IOException {
		int total = 0;
		try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			int reported = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				if (messenger != null && total - reported >= PROGRESS_STEP) {
					reported = total;
					messenger.sendProgress(total);
				}
			}
		}
		return total;
	}

	/**
	 * Sends all the cookies in one Cookie header; must run before the connection connects.
	 */
	public static void addCookiesToConnection(final URLConnection connection, final List<Cookie> cookies) {
		if (cookies == null || cookies.isEmpty()) {
			return;
		}
		final StringBuilder sb = new StringBuilder();
		for (final Cookie cookie : cookies) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(cookie.getName()).append('=').append(cookie.getValue());
		}
		connection.setRequestProperty("Cookie", sb.toString());
	}

	public static void addCookiesToCookieStore(final CookieStore cookieStore, final List<Cookie> cookies) {
		if (cookies != null) {
			for (final Cookie cookie : cookies) {
				cookieStore.addCookie(cookie);
			}
		}
	}
}
