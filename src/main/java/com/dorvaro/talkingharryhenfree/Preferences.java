package com.dorvaro.talkingharryhenfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the menu opens. Its two checkboxes, "talking" and "violence", are
 * stored in the default SharedPreferences, where MainActivity reads them on start.
 */
public class Preferences extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the checkboxes from R.xml.preferences; their keys "talking" and "violence" are the
		// ones MainActivity reads.
		addPreferencesFromResource(R.xml.preferences);
	}
}
