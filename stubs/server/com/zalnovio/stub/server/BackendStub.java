package com.zalnovio.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend and the hosts it talks to: the service map, the app-definition (AMS) service
 * with its style and translation services, page feeds, push data, usage reports, the Graph API likes and
 * comments, and the image host. A small HTTP server (JDK com.sun.net.httpserver) on localhost that computes each
 * answer from the request and the data files under the system property stub.data (default stubs/data);
 * usage records, likes and comments sent to it are kept while it runs. Wire formats: stubs/README.md.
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
    private final List<Object> mUsageRecords = new ArrayList<Object>();
    private final Map<String, List<Object>> mComments = new HashMap<String, List<Object>>();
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
    public synchronized List<Object> getUsageRecords() {
        return new ArrayList<Object>(mUsageRecords);
    }

    /** The comments posted so far on a Graph object. */
    public synchronized List<Object> getPostedComments(String objectId) {
        List<Object> list = mComments.get(objectId);
        return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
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
                out = write(answer(method, path, q, body)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (NotFound e) {
            code = 404;
            out = write(obj("error", "not found: " + e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            out = write(obj("error", e.toString())).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String method, String path, Map<String, String> q, String body) throws IOException {
        boolean get = "GET".equals(method);
        if (get && path.equals("/servicemap")) {
            List<Object> services = new ArrayList<Object>();
            for (String[] s : SERVICES) {
                services.add(obj("name", s[0], "url", mBaseUrl + s[1]));
            }
            return obj("data", obj("services", services));
        } else if (get && path.equals("/ams/app")) {
            Map<String, Object> app = map(file("apps/" + q.get("appId")));
            List<Object> pages = list(app.get("pages"));
            for (int i = 0; pages != null && i < pages.size(); i++) {
                if (pages.get(i) instanceof String) {
                    pages.set(i, file("pages/" + pages.get(i)));
                }
            }
            return obj("data", app);
        } else if (get && path.equals("/ams/style")) {
            return obj("data", file("styles/" + q.get("id")));
        } else if (get && path.equals("/ams/translation")) {
            return obj("data", file("translations/" + q.get("culture")));
        } else if (get && path.equals("/feeds/items")) {
            List<Object> items = list(map(file("feeds/" + q.get("feedId"))).get("items"));
            int offset = Math.min(num(q.get("offset"), 0), items.size());
            int end = Math.min(items.size(), offset + num(q.get("count"), 10));
            return obj("data", obj("items", new ArrayList<Object>(items.subList(offset, end)), "total", items.size(),
                    "offset", offset));
        } else if (get && path.equals("/push/data")) {
            return file("push/" + q.get("messageId"));
        } else if (path.equals("/usage")) {
            synchronized (this) {
                if (get) {
                    return obj("data", obj("records", new ArrayList<Object>(mUsageRecords)));
                }
                List<Object> records = list(map(parse(body)).get("records"));
                mUsageRecords.addAll(records);
                return obj("data", obj("accepted", records.size()));
            }
        } else if (path.startsWith("/graph/")) {
            String[] parts = path.split("/");
            if (parts.length == 4) {
                return graph(method, parts[2], parts[3], q, body);
            }
        }
        throw new NotFound(path);
    }

    private synchronized Object graph(String method, String id, String edge, Map<String, String> q, String body)
            throws IOException {
        File f = new File(mData, "graph/" + id + ".json");
        Map<String, Object> node = f.isFile() ? map(file("graph/" + id)) : new HashMap<String, Object>();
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
            Object likes = node.get("likes");
            List<Object> data = likes instanceof List ? new ArrayList<Object>(list(likes)) : new ArrayList<Object>();
            int count = likes instanceof Number ? ((Number) likes).intValue() : data.size();
            for (int i = 0; i < getPostedLikes(id); i++) {
                data.add(obj("id", "me", "name", "You"));
            }
            return obj("data", data, "summary", obj("total_count", Math.max(0, count + getPostedLikes(id))));
        } else if (edge.equals("comments")) {
            if (method.equals("POST")) {
                Map<String, String> form = params(body);
                String message = q.containsKey("message") ? q.get("message") : form.get("message");
                String newId = id + "_" + (mNextId++);
                mComments.computeIfAbsent(id, k -> new ArrayList<Object>()).add(obj("id", newId,
                        "from", obj("name", "You", "picture", mBaseUrl + "/images/user.png"), "message", message,
                        "created_time", System.currentTimeMillis(), "like_count", 0, "user_likes", false));
                return obj("id", newId);
            }
            if (!f.isFile() && !mComments.containsKey(id)) {
                throw new NotFound(id);
            }
            List<Object> all = new ArrayList<Object>();
            List<Object> fileComments = list(node.get("comments"));
            all.addAll(fileComments == null ? new ArrayList<Object>() : fileComments);
            all.addAll(getPostedComments(id));
            List<Object> data = new ArrayList<Object>();
            int offset = Math.min(num(q.get("offset"), 0), all.size());
            int end = Math.min(all.size(), offset + num(q.get("limit"), all.size()));
            for (Object c : all.subList(offset, end)) {
                Map<String, Object> comment = new LinkedHashMap<String, Object>(map(c));
                int liked = getPostedLikes(String.valueOf(comment.get("id")));
                Object likeCount = comment.get("like_count");
                comment.put("like_count", (likeCount instanceof Number ? ((Number) likeCount).intValue() : 0) + liked);
                comment.put("user_likes", liked > 0 || Boolean.TRUE.equals(comment.get("user_likes")));
                data.add(comment);
            }
            return obj("data", data);
        }
        throw new NotFound(edge);
    }

    /** Reads data file {name}.json, written with this server's base address. */
    private Object file(String name) throws IOException {
        File f = new File(mData, name + ".json");
        if (!f.isFile()) {
            throw new NotFound(name);
        }
        return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace(FILE_BASE, mBaseUrl));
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

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    // ---- minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double ----

    static Object parse(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skip(s, pos);
        if (pos[0] != s.length()) {
            throw new IllegalArgumentException("JSON: trailing text at " + pos[0]);
        }
        return v;
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    private static Object value(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == '}') {
                p[0]++;
                return m;
            }
            while (true) {
                skip(s, p);
                String k = (String) value(s, p);
                skip(s, p);
                expect(s, p, ':');
                m.put(k, value(s, p));
                skip(s, p);
                if (s.charAt(p[0]++) == '}') {
                    return m;
                }
            }
        } else if (c == '[') {
            List<Object> l = new ArrayList<Object>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == ']') {
                p[0]++;
                return l;
            }
            while (true) {
                l.add(value(s, p));
                skip(s, p);
                if (s.charAt(p[0]++) == ']') {
                    return l;
                }
            }
        } else if (c == '"') {
            StringBuilder b = new StringBuilder();
            p[0]++;
            for (char ch; (ch = s.charAt(p[0]++)) != '"';) {
                if (ch == '\\') {
                    ch = s.charAt(p[0]++);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
                        p[0] += 4;
                    } else {
                        int i = "bfnrt".indexOf(ch);
                        ch = i < 0 ? ch : "\b\f\n\r\t".charAt(i);
                    }
                }
                b.append(ch);
            }
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(p[0])) < 0) {
            p[0]++;
        }
        String t = s.substring(start, p[0]);
        switch (t) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default: return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }
    }

    private static void expect(String s, int[] p, char c) {
        if (s.charAt(p[0]++) != c) {
            throw new IllegalArgumentException("JSON: expected " + c + " at " + (p[0] - 1));
        }
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : map(v).entrySet()) {
                b.append(sep);
                write(e.getKey(), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : list(v)) {
                b.append(sep);
                write(o, b);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
