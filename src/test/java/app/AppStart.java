/*
 * Runs the app's start end to end and prints each list of the download screen at two moments. A
 * uid and token go into the app's preferences, a record is posted through DownloadApi and awaited,
 * and a provider update row is inserted. Then the activity is built, the first update row's button
 * is clicked, and waitFor drives the main looper between the steps.
 */
package app;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.huimee.dabaoapp.download.Download4Activity;
import com.huimee.jytx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadApi;
import app.util.HttpClient;
import app.util.PrefsStore;

import static app.TestSupport.rows;
import static app.TestSupport.waitFor;

/**
 * The app's start (README): MyApplication and Download4Activity under Robolectric, with the
 * backend stand-in running. A signed-in user with one download record, and a game SDK's update
 * row; the screen is printed, the update is downloaded, and the screen is printed again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same uid and token are sent with addDownloadRecord below.
        app.getSharedPreferences(PrefsStore.NAME, 0).edit()
                .putString("SP_KEY_UID", "10001").putString("SP_KEY_TOKEN", "token-10001").commit();
        // A one-element array, because a local captured by the anonymous callback and by the
        // lambda cannot be reassigned, but its element can.
        final boolean[] added = {false};
        DownloadApi.addDownloadRecord("10001", "token-10001", "101", "com.example.starsea", 12,
                "http://api.games.example/apk/starsea.apk", new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        added[0] = true;
                    }

                    @Override
                    public void onError(String msg) {
                        // A backend error is raised as an assertion failure carrying the backend's
                        // message.
                        throw new AssertionError(msg);
                    }
                });
        waitFor(() -> added[0]);
        TestSupport.insertUpdate(app, "方块农场.apk", "com.example.farm", "102", "经营,模拟");

        Download4Activity activity = Robolectric.buildActivity(Download4Activity.class).setup().get();
        // The records list fills after the activity starts, so the first print waits for it.
        waitFor(() -> !activity.records.isEmpty());
        print("打开", activity);

        RecyclerView updates = activity.findViewById(R.id.updates_rv);
        // Lays the list out so its row views exist; getChildAt(0) has no view to return before
        // that.
        rows(updates);
        updates.getChildAt(0).findViewById(R.id.download_btn).performClick();
        // A filled finished list marks the end of the update's download.
        waitFor(() -> !activity.finished.isEmpty());
        print("点击「更新」之后", activity);
    }

    private static void print(String moment, Download4Activity activity) {
        System.out.println("== " + activity.getString(R.string.app_name) + "：" + moment + " ==");
        // Parallel arrays: titles[i] heads the list with id lists[i].
        int[] lists = {R.id.downloads_rv, R.id.finished_rv, R.id.updates_rv, R.id.records_rv};
        String[] titles = {"下载中", "已完成", "可更新", "下载记录"};
        for (int i = 0; i < lists.length; i++) {
            System.out.println("[" + titles[i] + "]");
            for (String line : rows((RecyclerView) activity.findViewById(lists[i]))) {
                System.out.println("  " + line);
            }
        }
    }
}
