/*
 * Requests to /images/ paths are answered from PNG data files, with default.png used for any
 * missing name. All other requests go to answer, which dispatches on method and path. A NotFound
 * becomes a 404, and any other runtime or JSON failure becomes a 500, each with an error object as
 * the body. graph layers the likes and comments posted during the run over an object's data file,
 * holding the same monitor as the getters. file rewrites the fixed base address in the data to the
 * running server's own, so a server started on port 0 still serves working addresses.
 */
package com.zalnovio.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend and the hosts it talks to: the service map, the app-definition (AMS) service
 * with its style and translation services, page feeds, push data, usage reports, the Graph API likes and
 * comments, and the image host. A small HTTP server (JDK com.sun.net.httpserver) on localhost that computes each
 * answer from the request and the data files under the system property stub.data (default stubs/data);
 * usage records, likes and comments sent to it are kept while it runs. JSON is org.json's (from android-all, on
 * the test class path). Wire formats: stubs/README.md.
 * Data files may write addresses as http://localhost:8765; they are served with the server's own base.
 */
public class BackendStub {

    private static final String FILE_BASE = "http://localhost:8765";
    private static final String[][] SERVICES = {
        {"AMS_APP_GET", "/ams/app?appId={appId}&deviceType={deviceType}&appVersion={appVersion}"},
        {"AMS_APP_STYLE_GET", "/ams/style?id={styleTemplateId}"},
        {"AMS_TRANSLATION_GET", "/ams/translation?culture={culture}&product={product}&deviceType={deviceType}"},
        {"FEED_ITEMS_GET", "/feeds/items?feedId={feedId}&offset={offset}&count={count}"},
        {"NOTIFICATIONDATA_PUSHDATA_GET", "/push/data?messageId={messageId}&appId={appId}&deviceType={deviceType}"},
        {"USAGE_REPORT_POST", "/usage"}};

    private final HttpServer mServer;
    private final File mData;
    private final String mBaseUrl;
    private final List<JSONObject> mUsageRecords = new ArrayList<JSONObject>();
    private final Map<String, List<JSONObject>> mComments = new HashMap<String, List<JSONObject>>();
    private final Map<String, Integer> mLikes = new HashMap<String, Integer>();
    private int mNextId = 1;

    /** Not found: answered with 404. */
    private static class NotFound extends RuntimeException {
        NotFound(String what) {
            super(what);
        }
    }

    private BackendStub(int port) throws IOException {
        mData = new File(System.getProperty("stub.data", "stubs/data"));
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mBaseUrl = "http://localhost:" + mServer.getAddress().getPort();
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    /** Starts a server on the port (0 picks a free one). */
    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in at " + start(Integer.getInteger("stub.port", 8765)).getBaseUrl());
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** The usage records posted so far. */
    public synchronized List<JSONObject> getUsageRecords() {
        return new ArrayList<JSONObject>(mUsageRecords);
    }

    /** The comments posted so far on a Graph object. */
    public synchronized List<JSONObject> getPostedComments(String objectId) {
        List<JSONObject> list = mComments.get(objectId);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    /** Likes posted minus likes deleted on a Graph object. */
    public synchronized int getPostedLikes(String objectId) {
        Integer n = mLikes.get(objectId);
        return n == null ? 0 : n;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/images/")) {
                String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.png$", "");
                File f = new File(mData, "images/" + name + ".png");
                out = Files.readAllBytes(f.isFile() ? f.toPath() : new File(mData, "images/default.png").toPath());
                type = "image/png";
            } else {
                out = String.valueOf(answer(method, path, q, body)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (NotFound e) {
            code = 404;
            out = obj("error", "not found: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | JSONException e) {
            code = 500;
            out = obj("error", e.toString()).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String method, String path, Map<String, String> q, String body)
            throws IOException, JSONException {
        boolean get = "GET".equals(method);
        if (get && path.equals("/servicemap")) {
            JSONArray services = new JSONArray();
            for (String[] s : SERVICES) {
                services.put(obj("name", s[0], "url", mBaseUrl + s[1]));
            }
            return obj("data", obj("services", services));
        } else if (get && path.equals("/ams/app")) {
            JSONObject app = file("apps/" + q.get("appId"));
            JSONArray pages = app.optJSONArray("pages");
            for (int i = 0; pages != null && i < pages.length(); i++) {
                if (pages.get(i) instanceof String) {
                    pages.put(i, file("pages/" + pages.get(i)));
                }
            }
            return obj("data", app);
        } else if (get && path.equals("/ams/style")) {
            return obj("data", file("styles/" + q.get("id")));
        } else if (get && path.equals("/ams/translation")) {
            return obj("data", file("translations/" + q.get("culture")));
        } else if (get && path.equals("/feeds/items")) {
            JSONArray items = file("feeds/" + q.get("feedId")).getJSONArray("items");
            return obj("data", obj("items", slice(items, q.get("offset"), q.get("count")), "total", items.length()));
        } else if (get && path.equals("/push/data")) {
            return file("push/" + q.get("messageId"));
        } else if (!get && path.equals("/usage")) {
            JSONArray records = new JSONObject(body).getJSONArray("records");
            synchronized (this) {
                for (int i = 0; i < records.length(); i++) {
                    mUsageRecords.add(records.getJSONObject(i));
                }
            }
            return obj("data", obj("accepted", records.length()));
        } else if (path.startsWith("/graph/")) {
            String[] parts = path.split("/");
            if (parts.length == 4) {
                return graph(method, parts[2], parts[3], q);
            }
        }
        throw new NotFound(path);
    }

    private synchronized Object graph(String method, String id, String edge, Map<String, String> q)
            throws IOException, JSONException {
        File f = new File(mData, "graph/" + id + ".json");
        JSONObject node = f.isFile() ? file("graph/" + id) : new JSONObject();
        if (!method.equals("GET") && !new File(mData, "graph/" + id.replaceFirst("_.*", "") + ".json").isFile()) {
            throw new NotFound(id); // writes only on an object with a file, or on a comment {id}_... of one
        }
        if (edge.equals("likes")) {
            if (method.equals("POST") || method.equals("DELETE")) {
                mLikes.put(id, getPostedLikes(id) + (method.equals("POST") ? 1 : -1));
                return Boolean.TRUE;
            }
            if (!f.isFile() && !mLikes.containsKey(id)) {
                throw new NotFound(id);
            }
            JSONArray likes = node.optJSONArray("likes");
            int count = likes != null ? likes.length() : node.optInt("likes");
            // Unlike the Graph API, whose likes edge also lists the likers in data next to the
            // summary, this stub answers with the summary alone.
            return obj("summary", obj("total_count", Math.max(0, count + getPostedLikes(id))));
        } else if (edge.equals("comments")) {
            if (method.equals("POST")) {
                String newId = id + "_" + (mNextId++);
                // Each posted comment gets a fixed author named You with a fixed picture, and
                // created_time in epoch milliseconds. The Graph API instead names the real
                // commenting user and gives the time as an ISO 8601 string.
                mComments.computeIfAbsent(id, k -> new ArrayList<JSONObject>()).add(obj("id", newId,
                        "from", obj("name", "You", "picture", mBaseUrl + "/images/user.png"), "message", q.get("message"),
                        "created_time", System.currentTimeMillis(), "like_count", 0, "user_likes", false));
                return obj("id", newId);
            }
            if (!f.isFile() && !mComments.containsKey(id)) {
                throw new NotFound(id);
            }
            JSONArray all = node.has("comments") ? node.getJSONArray("comments") : new JSONArray();
            for (JSONObject c : getPostedComments(id)) {
                all.put(new JSONObject(c.toString()));
            }
            JSONArray data = slice(all, q.get("offset"), q.get("limit"));
            for (int i = 0; i < data.length(); i++) {
                JSONObject comment = data.getJSONObject(i);
                int liked = getPostedLikes(comment.optString("id"));
                comment.put("like_count", comment.optInt("like_count") + liked);
                comment.put("user_likes", liked > 0 || comment.optBoolean("user_likes"));
            }
            return obj("data", data);
        }
        throw new NotFound(edge);
    }

    /** Reads data file {name}.json, written with this server's base address. */
    private JSONObject file(String name) throws IOException, JSONException {
        File f = new File(mData, name + ".json");
        if (!f.isFile()) {
            throw new NotFound(name);
        }
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace(FILE_BASE, mBaseUrl));
    }

    /** The entries of a from offset (default 0), at most count of them (default all). */
    private static JSONArray slice(JSONArray a, String offset, String count) throws JSONException {
        JSONArray part = new JSONArray();
        int from = num(offset, 0);
        for (int i = from; i < a.length() && i < from + num(count, a.length()); i++) {
            part.put(a.get(i));
        }
        return part;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int num(String s, int def) {
        return s == null || s.isEmpty() ? def : Integer.parseInt(s);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            try {
                o.put((String) kv[i], kv[i + 1]);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return o;
    }
}
