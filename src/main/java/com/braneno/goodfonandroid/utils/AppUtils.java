/*
 * Static helpers for leaving the app and styling the action bar. finishApp either exits at once
 * or, given a message and a context, shows the message and schedules itself again on the main
 * thread so the second call exits. showCloseDialog lets the user choose whether to clear the file
 * cache and whether to kill the process, remembers the choices in shared preferences and acts on
 * them when confirmed.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.threads.ClearingRunnable;

public final class AppUtils {
	/** How long a long toast stays shown. */
	private static final long TOAST_LONG_MILLIS = 3500;

	private AppUtils() {
		// Only static utils
	}

	/**
	 * The database is closed first because System.exit ends the process without the usual
	 * lifecycle callbacks. With a message the process ends once its long toast has been shown.
	 */
	public static void finishApp(final String message, final Context contextForAlert) {
		if (message != null && contextForAlert != null) {
			Utils.alert(contextForAlert, message);
			// The delayed call passes nulls so it takes the exit path instead of showing the
			// message again.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public final void run() {
					finishApp(null, null);
				}
			}, TOAST_LONG_MILLIS);
			return;
		}
		DataBaseSqlite.getInstance().close();
		System.exit(0);
	}

	public static void showCloseDialog(final Activity activity) {
		// Current file cache size, shown in the first item's label.
		final int size = FileCache.getInstance().getCurrentCacheSize();
		final CharSequence items[] = new CharSequence[] {
				activity.getString(R.string.strclearcache) + " ( " + size + " kBytes )",
				activity.getString(R.string.kill_process) };

		final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity);

		final boolean readedPreferences[] = PreferencesMan.getOnCloseOpts(pm);
		// With no saved choice both boxes start checked. The checkbox listener changes this array
		// in place, so the positive button sees the current ticks; index 0 is clear cache and
		// index 1 is kill process.
		final boolean itemsChecks[] = readedPreferences != null ? readedPreferences
				: new boolean[] { true, true };

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_exit)
				.setMultiChoiceItems(items, itemsChecks,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int whichButton,
									final boolean isChecked) {
								itemsChecks[whichButton] = isChecked;
							}
						})
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.changelog_ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int whichButton) {
								PreferencesMan.setOnCloseOpts(pm, itemsChecks);
								// With both ticked the kill waits for the clear-ended callback
								// while the activity is finished meanwhile; with only kill ticked
								// the process is killed at once, before finish is reached; with
								// only clear ticked no listener is passed.
								if (itemsChecks[0])// clear cache chosen
								{
									if (itemsChecks[1]) {
										FileCache.getInstance().clear(new ClearingRunnable.OnClearEndedListener() {
											@Override
											public final void onClearEnded() {
												Utils.log();
												android.os.Process
														.killProcess(android.os.Process.myPid());
											}
										});
									} else {
										FileCache.getInstance().clear(null);
									}

								} else if (itemsChecks[1]) {
									android.os.Process.killProcess(android.os.Process.myPid());
								}
								activity.finish();
							}
						});
		builder.create().show();

	}

	/**
	 * Both overloads fetch the support action bar and hand it to applyThemeToActionBar.
	 */
	public static void setStyledActionBarTheme(final SherlockActivity activity) {
		final ActionBar ab = activity.getSupportActionBar();
		applyThemeToActionBar(activity, ab);
	}

	private static void applyThemeToActionBar(final Activity activity, final ActionBar ab) {
		// Only below API level 14 is the striped drawable tiled as the bar background; on every
		// level the home button is shown as up.
		if (Build.VERSION.SDK_INT < 14) {
			final BitmapDrawable background = (BitmapDrawable) activity.getResources().getDrawable(
					R.drawable.bg_striped);
			assert background != null;
			background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			ab.setBackgroundDrawable(background);
		}

		ab.setDisplayHomeAsUpEnabled(true);
	}

	public static void setStyledActionBarTheme(final SherlockFragmentActivity activity) {
		final ActionBar ab = activity.getSupportActionBar();
		applyThemeToActionBar(activity, ab);
	}
}
