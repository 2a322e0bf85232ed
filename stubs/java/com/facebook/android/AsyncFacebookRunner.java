package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's background Graph requester. Each request runs on its own thread
 * as HTTP to the Graph base URL in system property facebook.graph.url (default
 * http://localhost:8765/graph): {base}/{graphPath}?{parameters}&access_token={token}, with the
 * given method. The listener is called on that thread with the body, or with the failure: HTTP
 * 404 as FileNotFoundException, a body holding an "error" object as FacebookError.
 */
public class AsyncFacebookRunner {

    /**
     * Told how a Graph request ended; state is the object given with the request.
     */
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    /**
     * Sends a Graph request in the background.
     * @param httpMethod GET, POST or DELETE
     */
    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread("graph " + graphPath) {
            @Override
            public void run() {
                try {
                    listener.onComplete(send(graphPath, parameters, httpMethod), state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                } catch (FacebookError e) {
                    listener.onFacebookError(e, state);
                }
            }
        }.start();
    }

    private String send(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        StringBuilder url = new StringBuilder(System.getProperty("facebook.graph.url", "http://localhost:8765/graph"));
        url.append('/').append(graphPath).append('?');
        Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
        if (mFacebook.isSessionValid()) {
            params.putString("access_token", mFacebook.getAccessToken());
        }
        for (String key : params.keySet()) {
            url.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8")).append('&');
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            conn.setRequestMethod(httpMethod);
            // POST goes out with an empty body and every parameter in the query string, while the
            // real SDK sends the parameters in the request body.
            if ("POST".equals(httpMethod)) {
                conn.setDoOutput(true);
                conn.getOutputStream().close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            String response = body.toString("UTF-8");
            JSONObject json = response.startsWith("{") ? new JSONObject(response) : null;
            if (json != null && json.has("error")) {
                throw new FacebookError(json.optString("error"));
            }
            return response;
        } catch (JSONException e) {
            throw new FacebookError(e.getMessage());
        } finally {
            conn.disconnect();
        }
    }
}
