/*
 * Shows the settings screen built from the prefs XML resource; the values it edits are read back
 * by the main screen.
 */
package com.talridex.usbmidimonitor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: log text size and log buffer lines. The main screen reapplies them when this
 * returns.
 */
public class PrefsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
