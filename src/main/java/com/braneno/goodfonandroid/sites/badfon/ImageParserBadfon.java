/*
 * Fills in a badfon item's original image URL and size by fetching its page and reading the size
 * limit from a script condition. It runs only while url_original is null. The image server comes
 * from filename_wall and the sid from url_big, where LinksDownloaderBadfon placed them; url_big
 * and both file names are then overwritten. IO errors are only logged, and the item is returned
 * either way.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageParserBadfon extends ImageParser {

	/**
	 * Captures W and H from "if (width>W || height>H)". Example: "if (width>1920 || height>1200)"
	 * yields sizes "1920x1200".
	 */
	private static final Pattern P_SIZES = Pattern.compile(".*?if\\s+?\\(width>(\\d+?)\\s+?\\|\\|\\s+?height>(\\d+?)\\).*"); //$NON-NLS-1$
	
	public ImageParserBadfon(final ItemInfo item) {
		super(item);
	}


	@Override
	public ItemInfo parse() {
		// A resolved item skips the request; after success url_original is non-null, so a repeat
		// call returns immediately.
		if (ii.url_original==null) {
			final HttpClient httpclient = new DefaultHttpClient();
			final HttpGet httpget = new HttpGet(ii.url_site);
			BufferedReader reader = null;
			HttpEntity entity = null;
			try {
				final HttpResponse response = httpclient.execute(httpget);
				entity = response.getEntity();
				final Header encoding = response.getFirstHeader("Content-Encoding");
				final String encoding_header = encoding != null ? encoding.getValue() : "";
				InputStream is;
				// The body is decompressed only when Content-Encoding mentions gzip.
				if (!encoding_header.isEmpty() && encoding_header.contains("gzip")) {
					is = new GZIPInputStream(entity.getContent());
				} else {
					is = entity.getContent();
				}
				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String line;
				Matcher m;
				while ((line = reader.readLine()) != null) {
					m = P_SIZES.matcher(line);
					if (m.matches()) {
						ii.sizes = m.group(1) + "x" + m.group(2);
						// the links downloader keeps the server in filename_wall and the sid in url_big
						final String server = ii.filename_wall;
						final String old_sid = ii.url_big;
						ii.url_original = "http://" + server + ".badfon.ru/image/"
								+ old_sid + "-" + ii.sizes + ".jpg";
						ii.url_big = ii.url_original;
						// For a badfon jpg item this yields e.g. "badfon_12345-1920x1200.jpg".
						ii.filename_original = SitesManager.getFileNameForSize(ii, ii.sizes);
						ii.filename_wall = ii.filename_original;
						// Only the first matching line is used.
						break;
					}
				}
			} catch (IOException e) {
				final String error_message = "Cant parse goodfon: "
						+ e.toString() + "\n" + e.getMessage();
				Utils.logDebugStatic(error_message);
			} finally {
				StreamUtils.silentlyClose(reader, entity);
			}
		}
		return ii;
	}

}
