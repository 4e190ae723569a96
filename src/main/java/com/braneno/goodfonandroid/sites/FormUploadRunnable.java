/*
 * Runs one multipart upload in the service worker and reports its progress through the messenger
 * set by setHandler. The runnable is Parcelable so the service can receive it inside an intent.
 * run builds the body, wraps it so bytes are counted as they are sent, then reports connecting and
 * the total size before posting. Progress is sent from inside the write loop while the request
 * runs, and finish or error is sent once the response is read.
 */
package com.braneno.goodfonandroid.sites;

import android.os.Parcel;
import android.os.Parcelable;

import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a picture (part "file") and the upload form's fields to a site as multipart/form-data,
 * with the site's login cookies. Reports start (bytes to send), progress (bytes sent), then finish
 * when the site answers 200, else error.
 */
public final class FormUploadRunnable extends Uploader.ParcelableRunnable {

	/**
	 * Reports progress at most every 32 KiB (32768 bytes), not on every write.
	 */
	private static final int PROGRESS_STEP = 32 << 10;
	private static final ContentType TEXT = ContentType.create("text/plain", Consts.UTF_8);

	private final SitesManager.Site site;
	private final String url;
	private final String filePath;
	private final String[] names;
	private final String[] values;

	/**
	 * names and values are the form's fields, in one order.
	 */
	public FormUploadRunnable(final SitesManager.Site site, final String url, final String filePath,
			final String[] names, final String[] values) {
		this.site = site;
		this.url = url;
		this.filePath = filePath;
		this.names = names;
		this.values = values;
	}

	public static final Parcelable.Creator<FormUploadRunnable> CREATOR = new Parcelable.Creator<FormUploadRunnable>() {
		@Override
		public FormUploadRunnable createFromParcel(final Parcel in) {
			// Reads the fields back in exactly the order writeToParcel wrote them. The site is
			// rebuilt from its ordinal, so the enum's order must be the same on both sides.
			return new FormUploadRunnable(SitesManager.Site.values()[in.readInt()], in.readString(), in.readString(),
					in.createStringArray(), in.createStringArray());
		}

		@Override
		public FormUploadRunnable[] newArray(final int size) {
			return new FormUploadRunnable[size];
		}
	};

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(site.ordinal());
		dest.writeString(url);
		dest.writeString(filePath);
		dest.writeStringArray(names);
		dest.writeStringArray(values);
	}

	/**
	 * Counts the bytes written to the connection for the progress reports.
	 */
	private final class ProgressEntity extends HttpEntityWrapper {
		ProgressEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public void writeTo(final OutputStream outStream) throws IOException {
			// Wraps the connection's stream so every array write passes through the counter before
			// reaching the network.
			super.writeTo(new FilterOutputStream(outStream) {
				private int sent;
				private int reported;

				@Override
				public void write(final byte[] b, final int off, final int len) throws IOException {
					out.write(b, off, len);
					sent += len;
					// With 4096-byte writes, a report goes out at 32768 bytes, then at 65536, and
					// so on; a tail of less than 32768 bytes at the end is not reported.
					if (sent - reported >= PROGRESS_STEP) {
						reported = sent;
						messenger.sendProgress(sent);
					}
				}
			});
		}
	}

	/**
	 * Runs on the calling thread (ServiceUploader's worker); setHandler must have been called.
	 */
	@Override
	public void run() {
		final File file = new File(filePath);
		final MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName());
		// Reads values by the same index as names, so the two arrays must have the same length.
		for (int i = 0; i < names.length; i++) {
			builder.addTextBody(names[i], values[i], TEXT);
		}
		final HttpEntity entity = builder.build();
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		SitesManager.setCookies(site, httpClient);
		final HttpPost post = new HttpPost(url);
		post.setEntity(new ProgressEntity(entity));
		// Connecting comes before the size, so the handler shows an indeterminate bar until the
		// byte scale is known.
		messenger.sendConnecting();
		// The builder's total length, cast to int; an unknown length arrives as -1 and
		// HandlerUpload then uses its scale of 100.
		messenger.sendStartDownloading((int) entity.getContentLength());
		try {
			final HttpResponse response = httpClient.execute(post);
			final int code = response.getStatusLine().getStatusCode();
			// Reads the response body to its end so the connection can be released before the
			// result is reported.
			EntityUtils.consume(response.getEntity());
			if (HttpStatus.SC_OK == code) {
				messenger.sendFinish();
			} else {
				Utils.log("upload to " + site + " refused, response code " + code);
				messenger.sendError();
			}
		} catch (final IOException e) {
			Utils.logEx("upload to " + site + " failed", e);
			messenger.sendError();
		} finally {
			// Shuts the client's connections down whether the post succeeded, was refused or
			// threw.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
