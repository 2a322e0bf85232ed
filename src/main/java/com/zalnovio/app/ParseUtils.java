package com.zalnovio.app;

import org.json.JSONObject;

/**
 * Helpers for reading values out of JSON objects.
 */
public class ParseUtils {

	/**
	 * Returns the string under the key, or "" when the key is missing or JSON null.
	 */
	public static String getStringValueNotNull(JSONObject json, String key) {
		return getStringValueNotNull(json, key, "");
	}

	/**
	 * Returns the string under the key, or the default when the key is missing or JSON null.
	 */
	public static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
		// The isNull check comes first because optString turns a JSON null into the text "null".
		return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
	}
}
