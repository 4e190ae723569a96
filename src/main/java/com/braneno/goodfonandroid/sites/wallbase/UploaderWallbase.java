/*
 * Supplies wallbase's upload form to FormUploader: getView inflates the layout and keeps weak
 * references to the tags field and purity spinner, which isNotReady and getFieldValues then read.
 * getView must run first, since the references start empty.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.FormUploader;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * wallbase's upload form: tags (required) and purity.
 */
public final class UploaderWallbase extends FormUploader {

	private static final String URL = "http://wallbase.cc/user/upload";
	private static final int MIN_WIDTH = 800;
	private static final int MIN_HEIGHT = 600;

	private WeakReference<EditText> tagsRef = new WeakReference<EditText>(null);
	private WeakReference<Spinner> purityRef = new WeakReference<Spinner>(null);

	public UploaderWallbase(final Activity activity, final File file) {
		super(activity, file, SitesManager.Site.wallbase, URL, MIN_WIDTH, MIN_HEIGHT, "tags", "purity");
	}

	@Override
	protected boolean isNotReady() {
		// Ready only with non-empty tags and a reachable purity spinner.
		return textOf(tagsRef).isEmpty() || purityRef.get() == null;
	}

	@Override
	protected View getView() {
		final View view = activityRef.get().getLayoutInflater().inflate(R.layout.upload_wallbase, null);
		tagsRef = new WeakReference<EditText>((EditText) view.findViewById(R.id.upload_tags));
		purityRef = new WeakReference<Spinner>((Spinner) view.findViewById(R.id.upload_purity));
		return view;
	}

	@Override
	protected String[] getFieldValues() {
		final Spinner purity = purityRef.get();
		// The selected spinner entry's text is sent as the purity value; with the spinner gone, an
		// empty string is sent instead.
		return new String[] { textOf(tagsRef), purity == null ? "" : purity.getSelectedItem().toString() };
	}
}
