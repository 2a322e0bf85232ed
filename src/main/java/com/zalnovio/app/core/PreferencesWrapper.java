package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the default shared preferences (the file a PreferenceActivity writes). All
 * writes go through one shared editor: commitNow false only stages a change, and a later write
 * with commitNow true, or commit(), writes every staged change.
 */
public class PreferencesWrapper {

	/**
	 * null until init, so every method throws NullPointerException before init runs.
	 */
	private static SharedPreferences sPrefs;
	private static SharedPreferences.Editor sEditor;

	public static synchronized void init(Context context) {
		sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor for the life of the process, so changes staged by any caller go out with the
		// next commit.
		sEditor = sPrefs.edit();
	}

	public static String getStringValue(String key) {
		return getStringValue(key, null);
	}

	public static synchronized String getStringValue(String key, String defaultValue) {
		// Reads see only committed values, not changes still staged on the editor.
		return sPrefs.getString(key, defaultValue);
	}

	public static synchronized boolean getBooleanValue(String key, boolean defaultValue) {
		return sPrefs.getBoolean(key, defaultValue);
	}

	public static synchronized void saveString(String key, String value, boolean commitNow) {
		sEditor.putString(key, value);
		if (commitNow) {
			commit();
		}
	}

	public static synchronized void saveBoolean(String key, boolean value, boolean commitNow) {
		sEditor.putBoolean(key, value);
		if (commitNow) {
			commit();
		}
	}

	public static synchronized void removeValue(String key, boolean commitNow) {
		sEditor.remove(key);
		if (commitNow) {
			commit();
		}
	}

	public static synchronized void commit() {
		// commit writes to disk on the calling thread and blocks until done.
		sEditor.commit();
	}
}
