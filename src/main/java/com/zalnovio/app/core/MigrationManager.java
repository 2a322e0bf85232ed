package com.zalnovio.app.core;

import android.content.Context;

/**
 * Upgrades stored data between app versions; no stored data needs upgrading yet, so it does nothing.
 */
public class MigrationManager {

	/**
	 * Does nothing for any version; neither argument is read.
	 */
	public static void migrate(Context context, String appVersion) {
	}
}
