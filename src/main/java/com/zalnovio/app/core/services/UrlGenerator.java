package com.zalnovio.app.core.services;

import com.zalnovio.app.DeviceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton filling service URL templates: each {name} placeholder takes the call's parameter of
 * that name, else the default parameter (deviceType from the start, appId and others as added),
 * URL-encoded.
 */
public class UrlGenerator {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	private static UrlGenerator sInstance;

	private final JSONObject mDefaultParams = new JSONObject();

	public static synchronized UrlGenerator getInstance() {
		if (sInstance == null) {
			sInstance = new UrlGenerator();
		}
		return sInstance;
	}

	private UrlGenerator() {
		try {
			mDefaultParams.put("deviceType", DeviceSettings.getDeviceType());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds the params to the defaults, replacing those of the same name.
	 */
	public synchronized void addDefaultParams(JSONObject params) {
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// Later values replace earlier ones, including deviceType.
				mDefaultParams.put(key, params.get(key));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * @return the filled URL, or null when a placeholder has no value
	 */
	public synchronized String generateUrl(String template, JSONObject params) throws JSONException {
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer url = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			// A missing or JSON-null call parameter falls back to the default, so a call cannot
			// blank out a default by passing null.
			JSONObject source = params != null && !params.isNull(name) ? params : mDefaultParams;
			// One placeholder without a value fails the whole URL, so a literal "{name}" never
			// reaches a request.
			if (source.isNull(name)) {
				return null;
			}
			// URLEncoder does form encoding: "a b&c" becomes "a+b%26c". Quoting keeps '$' and '\'
			// literal, since appendReplacement would read them as group references.
			matcher.appendReplacement(url, Matcher.quoteReplacement(
					URLEncoder.encode(String.valueOf(source.get(name)), StandardCharsets.UTF_8)));
		}
		matcher.appendTail(url);
		return url.toString();
	}
}
