/*
 * Supplies goodfon's upload form to FormUploader: getView inflates the layout, fills the category
 * spinner and keeps weak references to the title, tags and category widgets, which isNotReady and
 * getFieldValues then read. getView must run before the other two see any widget; until then the
 * references hold nothing.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.FormUploader;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * goodfon's upload form: title, tags and category, all required.
 */
public final class UploaderGoodfon extends FormUploader {

	private static final String URL = "http://www.goodfon.ru/upload/";
	private static final int MIN_WIDTH = 1024;
	private static final int MIN_HEIGHT = 768;
	/**
	 * Catalogs 0 (all) and 1 (search) are no categories.
	 */
	private static final int FIRST_CATEGORY = 2;

	/**
	 * These start empty and are replaced each time getView builds a new form.
	 */
	private WeakReference<EditText> titleRef = new WeakReference<EditText>(null);
	private WeakReference<EditText> tagsRef = new WeakReference<EditText>(null);
	private WeakReference<Spinner> categoryRef = new WeakReference<Spinner>(null);

	public UploaderGoodfon(final Activity activity, final File file) {
		// getFieldValues returns its values in the order of these three field names.
		super(activity, file, SitesManager.Site.goodfon, URL, MIN_WIDTH, MIN_HEIGHT, "title", "tags", "category");
	}

	@Override
	protected boolean isNotReady() {
		// Ready only when title and tags are non-empty and the category spinner is still
		// reachable.
		return textOf(titleRef).isEmpty() || textOf(tagsRef).isEmpty() || categoryRef.get() == null;
	}

	@Override
	protected View getView() {
		final Activity activity = activityRef.get();
		final View view = activity.getLayoutInflater().inflate(R.layout.upload_goodfon, null);
		final String[] titles = activity.getResources().getStringArray(R.array.titles);
		// The spinner skips the first FIRST_CATEGORY titles, so spinner position p stands for
		// catalog p + 2; the titles array must list catalogs in the same order as CATALOG_NAMES.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
				Arrays.asList(titles).subList(FIRST_CATEGORY, titles.length));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner category = (Spinner) view.findViewById(R.id.upload_category);
		category.setAdapter(adapter);
		titleRef = new WeakReference<EditText>((EditText) view.findViewById(R.id.upload_title));
		tagsRef = new WeakReference<EditText>((EditText) view.findViewById(R.id.upload_tags));
		categoryRef = new WeakReference<Spinner>(category);
		return view;
	}

	@Override
	protected String[] getFieldValues() {
		final Spinner category = categoryRef.get();
		// Example: spinner position 1 gives catalog 3, sent as "abstraction"; with the spinner
		// gone, position 0 is used, giving "hi-tech".
		final int catalog = FIRST_CATEGORY + (category == null ? 0 : category.getSelectedItemPosition());
		return new String[] { textOf(titleRef), textOf(tagsRef), LinksDownloaderGoodfonApi.CATALOG_NAMES[catalog] };
	}
}
