package com.belleren.meneame;

import android.os.Bundle;

import org.holoeverywhere.preference.PreferenceActivity;

/**
 * Preferencias del usuario (res/xml/preferences.xml); las claves son las que leen MainActivity,
 * CustomListAdapter, DetailsActivity y CommentsFragment.
 */
public class PreferencesActivity extends PreferenceActivity {
	/**
	 * Silences the deprecation warning of addPreferencesFromResource, which builds the screen
	 * inside this activity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
