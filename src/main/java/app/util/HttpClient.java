/*
 * Runs each request on a shared pool. post builds a URL-encoded form from the map, sends it and
 * reads the whole body as UTF-8. request then hands either the body or the error text to the
 * callback through a main-looper handler. Exactly one of onSuccess or onError is called per
 * request, always on the main thread.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts a form off the main thread and answers on the main thread.
 */
public class HttpClient {

    public interface HttpCallback {
        void onSuccess(String data);

        void onError(String msg);
    }

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent requests do not
     * wait behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void request(String url, Map<String, String> params, HttpCallback callback) {
        executor.execute(() -> {
            String body = null;
            String error;
            try {
                body = post(url, params);
                error = null;
            } catch (Exception e) {
                // Any exception, including the status check below, becomes its toString text, for
                // example "java.lang.Exception: HTTP 404".
                error = e.toString();
            }
            // Copied into final locals because the lambda may capture only effectively final
            // variables, and body and error are assigned in separate branches.
            final String result = body;
            final String reason = error;
            handler.post(() -> {
                // A null reason means success; an empty body still goes to onSuccess.
                if (reason == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(reason);
                }
            });
        });
    }

    private static String post(String url, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair but the first, so a=1 and b=2 become a=1&b=2,
            // in the map's iteration order.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(form.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            // Only 200 counts as success; any other code, even another 2xx, is an error, and the
            // body is then not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs whether the request succeeds or throws, so the connection is always released.
            conn.disconnect();
        }
    }
}
