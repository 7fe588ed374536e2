/*
 * Shows the preference screen built from R.xml.preferences. The framework writes each changed
 * value to the default SharedPreferences that the rest of the app reads.
 */
package com.mirodex.weather;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Only shows the preferences file; the framework stores each setting.
 */
public class Settings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
	}

}
