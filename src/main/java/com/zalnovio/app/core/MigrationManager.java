package com.zalnovio.app.core;

import android.content.Context;

/**
 * Upgrades stored data between app versions. It records the version last run; no migration step
 * exists yet, so a version change only updates that record.
 */
public class MigrationManager {

	private static final String LAST_VERSION_KEY = "last_app_version";

	public static void migrate(Context context, String appVersion) {
		if (!appVersion.equals(PreferencesWrapper.getStringValue(LAST_VERSION_KEY))) {
			PreferencesWrapper.saveString(LAST_VERSION_KEY, appVersion, true);
		}
	}
}
