package com.zalnovio.app.core.services;

import android.content.Context;
import android.os.Looper;

import com.zalnovio.app.core.Injector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IServices over HttpURLConnection. A service's URL template comes from the overrides set by the
 * app definition, else from the service map.
 */
public class ServicesImpl implements IServices {

	/**
	 * Checked before the service map, so a template from the app definition wins.
	 */
	private final ConcurrentHashMap<String, String> mOverrides = new ConcurrentHashMap<String, String>();

	public ServicesImpl(Context context) {
	}

	@Override
	public void executeService(String key, JSONObject params, final CallBack<JSONObject> callBack, final JSONObject body,
			int method, Map<String, String> headers) throws JSONException {
		String template = mOverrides.get(key);
		if (template == null) {
			template = Injector.getInstance().inject(IServiceMap.class).getServiceUrl(key);
		}
		if (template == null) {
			// Fails on the calling thread, before any worker thread is started.
			callBack.fail("Unknown service " + key);
			return;
		}
		final String url = UrlGenerator.getInstance().generateUrl(template, params);
		// null from generateUrl means a placeholder stayed unfilled.
		if (url == null) {
			callBack.fail("Missing parameters for service " + key);
			return;
		}
		final String verb = method == METHOD_POST ? "POST" : "GET";
		// Off the main thread this runs inline, so the callback runs before executeService
		// returns.
		runOffMainThread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = request(url, verb, body);
				} catch (IOException | JSONException e) {
					callBack.fail(e.toString());
					return;
				}
				// Outside the try, so an exception thrown by success reaches the caller instead of
				// becoming a fail.
				callBack.success(answer);
			}
		});
	}

	@Override
	public void setOverrideServices(JSONArray services) throws JSONException {
		putServices(services, mOverrides);
	}

	/**
	 * Puts each {"name","url"} entry of the list into the map, URL template by name.
	 */
	static void putServices(JSONArray services, Map<String, String> templates) throws JSONException {
		for (int i = 0; i < services.length(); i++) {
			JSONObject service = services.getJSONObject(i);
			// getString throws on a missing name or url, and entries before the bad one are
			// already in the map.
			templates.put(service.getString("name"), service.getString("url"));
		}
	}

	/**
	 * Runs the task at once off the main thread, else on a new worker thread.
	 */
	static void runOffMainThread(Runnable task) {
		// A thread without a looper gets null here and counts as off the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// A new thread for each request; no pool limits them.
			new Thread(task).start();
		} else {
			task.run();
		}
	}

	/**
	 * Sends the request and parses the answer as a JSON object; a non-2xx answer is an IOException.
	 */
	static JSONObject request(String url, String method, JSONObject body)
			throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					// The stream is closed before getResponseCode, which completes the request.
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			// Any 2xx passes, but an empty body such as a 204 answer then fails to parse with
			// JSONException.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// Disconnects after every outcome, errors included.
			connection.disconnect();
		}
	}
}
