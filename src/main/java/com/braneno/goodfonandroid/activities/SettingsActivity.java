package com.braneno.goodfonandroid.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.braneno.goodfonandroid.R;

/**
 * The settings that PreferencesMan.readPreferences reads: NSFW, comments, thumbnail size and the
 * site on start. The main screen applies them when this screen returns.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_title);
		addPreferencesFromResource(R.xml.preferences);
	}
}
