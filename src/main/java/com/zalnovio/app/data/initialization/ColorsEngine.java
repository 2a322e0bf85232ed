package com.zalnovio.app.data.initialization;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Fills a style template with the app's colour theme.
 */
public class ColorsEngine {

	/**
	 * @return a copy of the template (its objects copied) where each string "$name" is replaced by the colour
	 *         theme's string "name" (kept as it is when the theme lacks it); null for a null template
	 */
	public static JSONObject replaceTemplateWithColors(JSONObject template, JSONObject colorTheme) throws JSONException {
		// A null theme throws only if the template holds a "$" string.
		return template == null ? null : (JSONObject) copy(template, colorTheme);
	}

	private static Object copy(Object value, JSONObject colorTheme) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject source = (JSONObject) value;
			JSONObject result = new JSONObject();
			Iterator<String> keys = source.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Only objects are walked and copied; arrays and their "$" strings pass through
				// unchanged and shared.
				result.put(key, copy(source.get(key), colorTheme));
			}
			return result;
		}
		if (value instanceof String && ((String) value).startsWith("$")) {
			// "$primary" with a theme of {"primary":"#ff0000"} becomes "#ff0000".
			String color = colorTheme.optString(((String) value).substring(1), null);
			return color != null ? color : value;
		}
		return value;
	}
}
