package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the API host and the count host, which can't be had here: an HTTP server on
 * loopback with the endpoints the app calls. Download records are kept in memory, click and
 * behaviour reports are kept and answered, and game packages are served with Range. The app's
 * URLs stay as written: useAsProxy() points the JVM's http.proxyHost and http.proxyPort here.
 * games.json beside it lists the games that records and packages are made from.
 */
public class ApiServer {

    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Map<String, String>> records = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final JSONArray games;
    private int nextId = 1;
    private HttpServer server;

    public ApiServer() throws IOException, JSONException {
        try (InputStream is = ApiServer.class.getResourceAsStream("games.json")) {
            games = new JSONArray(new String(readAll(is), "UTF-8"));
        }
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            String path = game.getString("path");
            byte[] data = new byte[game.getInt("size")];
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) (j * 31 + i);
            }
            files.put(path.substring(path.indexOf("/apk/")), data);
        }
    }

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/index/game/mobile/download/", this::record);
        server.createContext("/collect/mobilegames/click", this::report);
        server.createContext("/index/behaviorclick/count", this::report);
        server.createContext("/apk/", this::file);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Sends the JVM's plain HTTP through this server, whatever host a URL names.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    private void record(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String action = exchange.getRequestURI().getPath().replace("/index/game/mobile/download/", "");
        try {
            JSONObject answer = new JSONObject().put("code", 200);
            synchronized (this) {
                if ("add".equals(action)) {
                    form.put("id", String.valueOf(nextId));
                    form.put("status", "0");
                    records.put(nextId, form);
                    answer.put("data", new JSONObject().put("id", nextId++));
                } else if ("list".equals(action)) {
                    answer.put("data", list(form.get("uid"), form.get("status")));
                } else if ("update".equals(action) || "delete".equals(action)) {
                    Map<String, String> record = records.get(Integer.valueOf(form.get("id")));
                    if (record == null || !record.get("uid").equals(form.get("uid"))) {
                        send(exchange, 404, "{\"code\":404,\"msg\":\"no such record\"}");
                        return;
                    }
                    if ("update".equals(action)) {
                        record.put("status", form.get("status"));
                    } else {
                        records.remove(Integer.valueOf(form.get("id")));
                    }
                } else {
                    send(exchange, 404, "{\"code\":404}");
                    return;
                }
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "{\"code\":400,\"msg\":\"" + e.getMessage() + "\"}");
        }
    }

    /**
     * The uid's records with the asked status, each with its game's fields.
     */
    private JSONArray list(String uid, String status) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map<String, String> record : records.values()) {
            if (!record.get("uid").equals(uid) || !record.get("status").equals(status)) {
                continue;
            }
            JSONObject item = new JSONObject();
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.getJSONObject(i);
                if (game.getString("game_id").equals(record.get("game_id"))) {
                    Iterator<String> keys = game.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        item.put(key, game.get(key));
                    }
                }
            }
            for (Map.Entry<String, String> field : record.entrySet()) {
                if (!"token".equals(field.getKey())) {
                    item.put(field.getKey(), field.getValue());
                }
            }
            list.put(item);
        }
        return list;
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        form.put("_path", exchange.getRequestURI().getPath());
        reports.add(form);
        send(exchange, 200, "{\"code\":200,\"msg\":\"ok\"}");
    }

    private void file(HttpExchange exchange) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(exchange.getRequestURI().getPath());
        }
        if (data == null) {
            send(exchange, 404, "not found");
            return;
        }
        int start = 0;
        int end = data.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            start = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(parts[1]));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data, start, end - start + 1);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
