package app;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import app.config.AppConstants;
import app.util.DoubleClickChecker;
import backend.ApiServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in for tests, and waiting on the main looper for work of other threads.
 */
public final class TestSupport {

    /**
     * Created once by backend() and reused by every later test in the JVM, since it is static.
     */
    private static ApiServer backend;

    /**
     * A loopback server for one file: a request without Range gets half of it, then waits until
     * release(); a Range request gets the rest at once, or the whole file with 200 once
     * ignoreRange is set. The Range headers are kept.
     */
    public static class HeldServer {
        public final byte[] data;
        /**
         * The Range header of each request in arrival order, null where none was sent.
         */
        public final List<String> ranges = new ArrayList<>();
        /**
         * volatile because the test thread sets it while the server's handler thread reads it.
         */
        public volatile boolean ignoreRange;
        /**
         * A count of one: the first release() or stop() frees every held response.
         */
        private final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer server;

        public HeldServer(int length) throws Exception {
            data = new byte[length];
            for (int i = 0; i < length; i++) {
                // A fixed pattern, i*7+3 cut to a byte, so bytes at the wrong offset show when
                // compared.
                data[i] = (byte) (i * 7 + 3);
            }
            // Port 0 lets the system pick a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(range);
                range = ignoreRange ? null : range;
                // substring(6) skips "bytes=", so "bytes=512-" gives start 512.
                int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                // The declared length is data.length - start: the whole file for 200, the rest for
                // 206.
                exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - start);
                try (OutputStream os = exchange.getResponseBody()) {
                    if (range == null) {
                        // A plain request sends the first half, say 500 of 1000 bytes, then
                        // blocks. After release, the write below sends the other 500, so the 200
                        // body ends whole.
                        start = data.length / 2;
                        os.write(data, 0, start);
                        os.flush();
                        release.await();
                    }
                    // For a Range request start is still the parsed offset, so everything from it
                    // goes out at once.
                    os.write(data, start, data.length - start);
                } catch (Exception ignored) {
                    // the client stopped reading
                }
            });
            server.start();
        }

        public String url(String name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        public void release() {
            release.countDown();
        }

        public void stop() {
            // Releasing first frees any handler still waiting on the latch.
            release();
            server.stop(0);
        }
    }

    /**
     * One stand-in for the JVM, with the JVM's HTTP pointed at it.
     */
    public static synchronized ApiServer backend() throws Exception {
        if (backend == null) {
            backend = new ApiServer().start();
        }
        // Runs on every call, not only when the server is created.
        backend.useAsProxy();
        return backend;
    }

    /**
     * A game SDK's update row, inserted into the app's provider; its package is served by the
     * stand-in as the package name's last part plus ".apk".
     */
    public static void insertUpdate(Context context, String name, String packageName, String gameId, String tag) {
        ContentValues row = new ContentValues();
        row.put("app_name", name);
        row.put("app_icon", "//img.example/" + gameId + ".png");
        row.put("package_name", packageName);
        // The file name is the package's last segment: com.example.farm gives /apk/farm.apk.
        row.put("download_url", "http://api.games.example/apk/"
                + packageName.substring(packageName.lastIndexOf('.') + 1) + ".apk");
        row.put("version_code", "4");
        row.put("max_version_code", "6");
        row.put("app_game_id", gameId);
        row.put("app_grade", "7.5");
        row.put("app_tag", tag);
        row.put("app_update_status", "0");
        // A null Uri from insert means the row was not added.
        if (context.getContentResolver().insert(AppConstants.sdkUpdateUriPlus, row) == null) {
            throw new AssertionError("not inserted");
        }
    }

    /**
     * Storage as a device has it: the public folders under the external storage directory, which
     * is mounted. Each test has its own folders, while FileProvider keeps the roots it first saw
     * for the process: it forgets them.
     */
    public static void deviceStorage() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The storage root becomes the Downloads folder's parent, so the public folders sit
        // directly under it.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider's private static cache, reached by reflection and cleared so the next use
        // reads this test's roots.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Lets the next tap through DoubleClickChecker, which drops taps closer than 500 ms apart:
     * it keeps the last tap in a static, which outlives a test, while each test's clock starts
     * anew.
     */
    public static void nextTap() throws Exception {
        Field last = DoubleClickChecker.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Far in the past, yet only half of MIN_VALUE, so subtracting it from the current time
        // stays positive; now minus MIN_VALUE itself would overflow to a negative gap.
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs queued main-looper tasks before each check, so a result they post is seen on
            // the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A short sleep gives other threads time between passes.
            Thread.sleep(10);
        }
    }

    /**
     * The texts a list shows, one line a row, after laying it out.
     */
    public static List<String> rows(RecyclerView list) {
        // An exact 1080 width and up to 4000 height, so every row of a short list is laid out;
        // rows past that height would not exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            // trim drops the last separator's trailing space, leaving rows like "saved | 暂停下载 | 继续
            // |".
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so a blank TextView adds no separator.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
