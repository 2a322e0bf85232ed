package com.zalnovio.app.core.services;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Runs the backend services named in the service map. Called off the main thread a request runs
 * and calls back before returning, and exceptions thrown by the callback reach the caller;
 * called on the main thread it runs on a worker thread, which calls back. An unknown service or an
 * unfilled placeholder fails at once, on the calling thread.
 */
public interface IServices {

	/**
	 * Only this value sends a POST with the body; every other value sends a GET. Off the main
	 * thread the callback runs before executeService returns, so callers set their state first.
	 */
	int METHOD_POST = 2;

	/**
	 * Fills the service's URL template with the params (and UrlGenerator's defaults), sends the
	 * request and passes the JSON answer to the callback; a non-2xx answer or an IO error fails.
	 *
	 * @param body JSON body sent with a POST, or null
	 * @param method METHOD_POST, any other value sends a GET
	 * @param headers not read: every caller passes null
	 */
	void executeService(String key, JSONObject params, CallBack<JSONObject> callBack, JSONObject body, int method,
			Map<String, String> headers) throws JSONException;

	/**
	 * Replaces service URL templates by name: a list of {"name","url"} objects.
	 */
	void setOverrideServices(JSONArray services) throws JSONException;
}
