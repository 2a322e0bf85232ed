package com.zalnovio.app.core.services;

import org.json.JSONObject;

/**
 * The service map: names of the backend services and their URL templates.
 */
public interface IServiceMap {

	/**
	 * Loads the service map from the url; threading as in {@link IServices}.
	 */
	void getServiceMap(String url, CallBack<JSONObject> callBack);

	/**
	 * @return the URL template of the named service, or null when the map does not have it
	 */
	String getServiceUrl(String name);
}
