package com.app.mybirthdayreminder.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.app.mybirthdayreminder.R;

/**
 * Reminder sound and vibration, kept in the "ForToken" preferences that OurService reads.
 */
public class PrefActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("ForToken");
		addPreferencesFromResource(R.xml.pref);
	}
}
