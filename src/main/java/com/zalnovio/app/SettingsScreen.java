package com.zalnovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalnovio.app.internalbrowser.InternalBrowserActivity;

/**
 * The screen of the menu's settings item; its entry opens the "eulaUrl" extra in the internal
 * browser.
 */
public class SettingsScreen extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_screen);
		
		Intent i = new Intent(this, InternalBrowserActivity.class);
		i.putExtra("url", getIntent().getStringExtra("eulaUrl"));
		// settings_screen must hold a "eula" preference. A null "eulaUrl" extra is passed on as a
		// null url.
		findPreference("eula").setIntent(i);
	}
}
