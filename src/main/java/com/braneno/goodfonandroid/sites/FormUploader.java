package com.braneno.goodfonandroid.sites;

import android.app.Activity;
import android.widget.EditText;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * An Uploader whose form the subclass inflates and reads, sent to the site's upload url by a
 * FormUploadRunnable; the picture must be at least the site's smallest size.
 */
public abstract class FormUploader extends Uploader {

	protected final WeakReference<Activity> activityRef;
	private final SitesManager.Site site;
	private final String url;
	private final int minWidth;
	private final int minHeight;
	private final String[] fieldNames;

	protected FormUploader(final Activity activity, final File file, final SitesManager.Site site, final String url,
			final int minWidth, final int minHeight, final String... fieldNames) {
		super(file, activity);
		this.activityRef = new WeakReference<Activity>(activity);
		this.site = site;
		this.url = url;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.fieldNames = fieldNames;
	}

	/**
	 * The form's values, in the order of the field names.
	 */
	protected abstract String[] getFieldValues();

	/**
	 * The field's trimmed text, "" once the form is gone.
	 */
	protected static String textOf(final WeakReference<EditText> ref) {
		final EditText view = ref.get();
		return view == null ? "" : view.getText().toString().trim();
	}

	@Override
	public final boolean isFileValid() {
		final int[] sizes = getSizes(file);
		return sizes[0] >= minWidth && sizes[1] >= minHeight;
	}

	@Override
	protected final SitesManager.Site getSite() {
		return site;
	}

	@Override
	protected final ParcelableRunnable getUploaderRunnable() {
		return new FormUploadRunnable(site, url, file.getAbsolutePath(), fieldNames, getFieldValues());
	}
}
