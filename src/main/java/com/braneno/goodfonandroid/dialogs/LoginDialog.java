/*
 * Login for one site. show() fills the form from the default shared preferences under keys
 * suffixed with prefsName. The positive button saves whatever was typed, then starts LoginTask on
 * a new thread if both fields are filled. ResultListener shares the dialog's weak activity
 * reference and alerts the outcome, or only logs it once the activity is gone.
 */
package com.braneno.goodfonandroid.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Asks for a site's user name and password and whether to log in at start, keeps them in the
 * preferences that PreferencesMan reads (prefs_username_X, prefs_password_X, prefs_login_X) and
 * logs in on a new thread, telling the user the result.
 */
public abstract class LoginDialog {

	/**
	 * Weak, and read again in the click handler, because the dialog and the login thread can
	 * outlive the activity.
	 */
	private final WeakReference<Activity> activityRef;
	private final SitesManager.Site site;
	private final String prefsName;

	/**
	 * @param prefsName the X of the site's preference keys
	 */
	protected LoginDialog(final Activity activity, final SitesManager.Site site, final String prefsName) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.site = site;
		this.prefsName = prefsName;
	}

	/**
	 * Reports the login's end, from any thread.
	 */
	private static final class ResultListener implements LoginTask.LoginTaskListener {
		/**
		 * The same reference object as the dialog's, so the thread holds no strong link to the
		 * activity.
		 */
		private final WeakReference<Activity> activityRef;
		private final SitesManager.Site site;

		ResultListener(final WeakReference<Activity> activityRef, final SitesManager.Site site) {
			this.activityRef = activityRef;
			this.site = site;
		}

		@Override
		public void onLoginEnd(final boolean success) {
			final Activity activity = activityRef.get();
			if (activity == null) {
				// With no activity left to alert in, the result is only logged.
				Utils.log("login " + site + " ended: " + success);
			} else {
				Utils.alert(activity, activity.getString(success ? R.string.login_ok : R.string.login_failed) + site);
			}
		}
	}

	public final void show() {
		final Activity activity = activityRef.get();
		if (activity == null) {
			Utils.log();
			return;
		}
		final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity);
		final View view = activity.getLayoutInflater().inflate(R.layout.login_dialog, null);
		final EditText userView = (EditText) view.findViewById(R.id.login_username);
		final EditText passwordView = (EditText) view.findViewById(R.id.login_password);
		final CheckBox atStartView = (CheckBox) view.findViewById(R.id.login_at_start);
		// Missing keys give an empty name, an empty password and an unchecked box.
		userView.setText(pm.getString("prefs_username_" + prefsName, ""));
		passwordView.setText(pm.getString("prefs_password_" + prefsName, ""));
		atStartView.setChecked(pm.getBoolean("prefs_login_" + prefsName, false));
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.login_to) + site)
				.setIcon(SitesManager.getIconForSite(site))
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.login_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final String user = userView.getText().toString().trim();
						final String password = passwordView.getText().toString();
						// Saved before the empty check, so empty fields and the at-start choice
						// are stored even when the login is refused. commit() writes synchronously
						// on the UI thread.
						pm.edit().putString("prefs_username_" + prefsName, user)
								.putString("prefs_password_" + prefsName, password)
								.putBoolean("prefs_login_" + prefsName, atStartView.isChecked()).commit();
						final Activity current = activityRef.get();
						// The name is trimmed but the password is not. A name of only spaces is
						// refused, while a password of spaces is accepted.
						if (user.isEmpty() || password.isEmpty()) {
							if (current != null) {
								Utils.alert(current, R.string.please_fill_this_form);
							}
						} else {
							// Each click starts its own thread, so repeated taps run parallel
							// logins.
							new Thread(LoginTask.newLoginRunnable(site, user, password,
									new ResultListener(activityRef, site))).start();
						}
					}
				}).show();
	}
}
