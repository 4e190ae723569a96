package com.braneno.goodfonandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

import org.apache.http.NameValuePair;

/**
 * Receives a picture shared to the app (ACTION_SEND, image/*), lets the user choose the site and
 * shows that site's upload form; the form's dialog finishes the screen.
 */
public class UploadActivity extends Activity {
	private static final SitesManager.Site[] UPLOAD_SITES = { SitesManager.Site.goodfon, SitesManager.Site.wallbase };

	private File file;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesMan.init(this);
		file = getSharedFile(getIntent());
		if (file == null || !file.isFile()) {
			Utils.alert(this, R.string.upload_no_picture);
			finish();
			return;
		}
		final CharSequence[] names = new CharSequence[UPLOAD_SITES.length];
		for (int i = 0; i < UPLOAD_SITES.length; ++i) {
			names[i] = UPLOAD_SITES[i].toString();
		}
		new AlertDialog.Builder(this).setTitle(R.string.upload_choose_site)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						loginAndShowForm(UPLOAD_SITES[which]);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	/**
	 * The file of the shared stream: a file uri's path, or the path the media store gives for
	 * its content uri; null when there is none.
	 */
	private File getSharedFile(final Intent intent) {
		final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		String path = null;
		final Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path == null ? null : new File(path);
	}

	/**
	 * The upload needs the site's session: with a stored user and no session yet, it logs in first.
	 */
	private void loginAndShowForm(final SitesManager.Site site) {
		final NameValuePair userPass = PreferencesMan.getUserPass(site, this);
		if (userPass != null && LinksHolder.getInstance().isNotLogined(site)) {
			new Thread(LoginTask.newLoginRunnable(site, userPass.getName(), userPass.getValue(),
					new LoginTask.LoginTaskListener() {
						@Override
						public void onLoginEnd(final boolean isLogined) {
							Utils.log("upload login " + site + ": " + isLogined);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showForm(site);
								}
							});
						}
					})).start();
		} else {
			showForm(site);
		}
	}

	private void showForm(final SitesManager.Site site) {
		if (isFinishing()) {
			return;
		}
		final Uploader uploader = Uploader.createUploader(this, file, site);
		if (uploader.isFileValid()) {
			uploader.showDialog();
		} else {
			Utils.alert(this, R.string.upload_too_small);
			finish();
		}
	}
}
