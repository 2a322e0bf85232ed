package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the service map, {"data":{"services":[{"name","url"}, ...]}}, and keeps each service's URL
 * template by name. The push data template is also stored in the preferences under its service
 * name, for the push download service, which may run without the app's start-up.
 */
public class ServiceMapImpl implements IServiceMap {

	private static final String PUSH_DATA_SERVICE = "NOTIFICATIONDATA_PUSHDATA_GET";

	/**
	 * Concurrent because it is filled on a worker thread and read from any thread.
	 */
	private final ConcurrentHashMap<String, String> mServices = new ConcurrentHashMap<String, String>();

	public ServiceMapImpl(Context context) {
	}

	@Override
	public void getServiceMap(final String url, final CallBack<JSONObject> callBack) {
		ServicesImpl.runOffMainThread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = ServicesImpl.request(url, "GET", null);
					// Same-named entries from a later load overwrite earlier ones; names missing
					// from it keep their old template.
					ServicesImpl.putServices(answer.getJSONObject("data").getJSONArray("services"), mServices);
				} catch (IOException | JSONException e) {
					callBack.fail("Service map failed: " + e);
					return;
				}
				// Saved only after the whole map parsed. commitNow true writes it at once for the
				// push service.
				if (mServices.containsKey(PUSH_DATA_SERVICE)) {
					PreferencesWrapper.saveString(PUSH_DATA_SERVICE, mServices.get(PUSH_DATA_SERVICE), true);
				}
				callBack.success(answer);
			}
		});
	}

	@Override
	public String getServiceUrl(String name) {
		// null until the map has loaded, so earlier requests fail as unknown services.
		return mServices.get(name);
	}
}
