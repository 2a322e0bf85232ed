package com.zalnovio.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the push notification switch (key set_push_notification, read before a
 * push is shown) and the EULA, whose text comes in the extra "eulaUrl" and opens in a dialog.
 */
public class SettingsScreen extends PreferenceActivity {

	/**
	 * addPreferencesFromResource and findPreference are deprecated on PreferenceActivity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_screen);
		// The extra's value is shown as the dialog message; nothing is loaded from it.
		final String eulaText = getIntent().getStringExtra("eulaUrl");
		Preference eula = findPreference("eula");
		// Without text the EULA row is removed, so no entry opens an empty dialog.
		if (Utils.Strings.isBlankString(eulaText)) {
			getPreferenceScreen().removePreference(eula);
			return;
		}
		eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(SettingsScreen.this).setTitle(preference.getTitle()).setMessage(eulaText)
						.setPositiveButton(android.R.string.ok, null).show();
				return true;
			}
		});
	}
}
