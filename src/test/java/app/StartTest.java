/*
 * Checks the download screen after a restart over seeded state: a paused task with part of its
 * file on disk, a finished task with its whole file, a provider update row and a backend record.
 * seed() writes all of it, then calls MyApplication.onCreate again so the app loads it as on a
 * start. The test reads each list's first row, then taps buttons in a set order through tap(). The
 * update and record downloads start before the paused row resumes, so the finished count of four
 * covers done, farm, starsea and saved, and the delete at the end brings it to three.
 */
package app;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.huimee.dabaoapp.app.MyApplication;
import com.huimee.dabaoapp.download.Download4Activity;
import com.huimee.jytx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.WebPageDialog;
import app.download.DownloadApi;
import app.download.DownloadInfo;
import app.download.DownloadManager2;
import app.download.TaskDao;
import app.util.HttpClient;
import app.util.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static app.TestSupport.rows;
import static app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start over a saved task, a finished task, a provider row and a backend record: a row
 * in each list, and each row's button does its action.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String API = "http://api.games.example";
    private Application app;
    private File dir;
    /**
     * The bytes the backend serves for saved.apk: 204800 bytes of i % 13. Both tasks also claim
     * this length, which the finished row shows as 200.00KB.
     */
    private final byte[] savedData = new byte[200 * 1024];

    /**
     * Saves a task through TaskDao. Its key and url are both the backend address of name, and its
     * package comes from the name (saved.apk gives com.example.saved). The file path is dir; state
     * and finished length come from the caller.
     */
    private DownloadInfo task(String name, int state, long finished) {
        DownloadInfo info = new DownloadInfo();
        info.key = API + "/apk/" + name;
        info.url = info.key;
        info.name = name;
        info.packageName = "com.example." + name.replace(".apk", "");
        info.gameId = "7";
        info.userId = "30001";
        info.path = dir.getAbsolutePath();
        info.contentLength = savedData.length;
        info.finishedLength = finished;
        info.state = state;
        new TaskDao(app).insertTask(info);
        return info;
    }

    @Before
    public void seed() throws Exception {
        // Runs before getExternalFilesDir, so dir lies under the mounted storage set up here.
        TestSupport.deviceStorage();
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getExternalFilesDir(null), "apk");
        dir.mkdirs();
        for (int i = 0; i < savedData.length; i++) {
            savedData[i] = (byte) (i % 13);
        }
        TestSupport.backend().putFile("/apk/saved.apk", savedData);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "saved.apk"))) {
            // Only the first 50000 bytes are written, matching the paused task's finished length,
            // so resuming must fetch the remaining 154800.
            out.write(savedData, 0, 50000);
        }
        // State 4, paused; its row shows "暂停下载" and "继续".
        task("saved.apk", 4, 50000);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "done.apk"))) {
            out.write(savedData);
        }
        // State 2, done, with the whole file on disk, so the install tap has a complete package to
        // open.
        task("done.apk", 2, savedData.length);

        TestSupport.insertUpdate(app, "方块农场.apk", "com.example.farm", "102", "经营,模拟");

        app.getSharedPreferences(PrefsStore.NAME, 0).edit()
                .putString("SP_KEY_UID", "30001").putString("SP_KEY_TOKEN", "t").commit();
        final boolean[] added = {false};
        DownloadApi.addDownloadRecord("30001", "t", "101", "com.example.starsea", 12, API + "/apk/starsea.apk",
                new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        added[0] = true;
                    }

                    @Override
                    public void onError(String msg) {
                    }
                });
        waitFor(() -> added[0]);
        // the process starts over the saved state
        ((MyApplication) app).onCreate();
    }

    /**
     * nextTap clears the double-tap guard so back-to-back taps all register, and rows() lays the
     * list out so row views exist before the click.
     */
    private static void tap(RecyclerView list, int row, int id) throws Exception {
        TestSupport.nextTap();
        rows(list);
        list.getChildAt(row).findViewById(id).performClick();
    }

    @Test
    public void eachListShowsItsRowAndEachButtonActs() throws Exception {
        Download4Activity activity = Robolectric.buildActivity(Download4Activity.class).setup().get();
        // Waits for the backend record to arrive before any row is read.
        waitFor(() -> !activity.records.isEmpty());
        RecyclerView downloads = activity.findViewById(R.id.downloads_rv);
        RecyclerView finished = activity.findViewById(R.id.finished_rv);
        RecyclerView updates = activity.findViewById(R.id.updates_rv);
        RecyclerView records = activity.findViewById(R.id.records_rv);
        // rows() joins each row's visible, non-empty texts with " | ".
        assertEquals("saved | 暂停下载 | 继续 |", rows(downloads).get(0));
        assertEquals("done | 下载完成 | 200.00KB/200.00KB | 安装 |", rows(finished).get(0));
        assertTrue(rows(updates).get(0).startsWith("方块农场"));
        assertEquals("星海远征 | 9.1 | 384.00KB | 角色扮演 | 冒险 | 重新安装 |", rows(records).get(0));

        // the finished row installs its file
        tap(finished, 0, R.id.download_btn);
        // The install shows as the activity's next started intent: a view of an APK type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // the update and the record start their downloads
        tap(updates, 0, R.id.download_btn);
        // The update's url follows insertUpdate's rule: com.example.farm gives /apk/farm.apk.
        assertTrue(DownloadManager2.getInstance().hasTask(API + "/apk/farm.apk"));
        tap(records, 0, R.id.download_btn);
        assertTrue(DownloadManager2.getInstance().hasTask(API + "/apk/starsea.apk"));

        // the paused row resumes and its file ends whole
        tap(downloads, 0, R.id.download_btn);
        // Four finished: done, plus farm, starsea and saved once each completes.
        waitFor(() -> activity.finished.size() == 4);
        // The file must equal the served bytes exactly, so the 50000 bytes on disk were kept and
        // the rest appended after them.
        assertArrayEquals(savedData, Files.readAllBytes(new File(dir, "saved.apk").toPath()));

        // an icon opens the game's page
        tap(records, 0, R.id.download_icon);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebPageDialog);

        // the finished row's delete removes the task and its file
        List<DownloadInfo> before = activity.finished;
        // The row's position in the finished list is not fixed by the test, so the done row is
        // found by name.
        int doneRow = -1;
        for (int i = 0; i < before.size(); i++) {
            if (before.get(i).name.equals("done.apk")) {
                doneRow = i;
            }
        }
        tap(finished, doneRow, R.id.download_close);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Delete first asks for confirmation; the task and its file go only on confirm.
        confirm.findViewById(R.id.tv_confirm).performClick();
        assertFalse(DownloadManager2.getInstance().hasTask(API + "/apk/done.apk"));
        assertFalse(new File(dir, "done.apk").exists());
        // Four finished minus the deleted one.
        assertEquals(3, activity.finished.size());
    }
}
