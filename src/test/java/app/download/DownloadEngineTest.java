/*
 * Runs DownloadEngine downloads against a HeldServer that serves 600 KB and holds part of it back
 * until release() is called, so tests can act while a download is midway. Each engine gets a
 * DownloadNotifier and a listener that logs started, finished and removed events as strings; tests
 * check that list, the engine's tasks and requests, rows read back through TaskDao, and the bytes
 * written to disk. Pause, remove and status tests keep one order: start, wait for progress, act,
 * then release the server so the blocked transfer can go on. tearDown stops the server after every
 * test.
 */
package app.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    /**
     * Host for requests that skip the held server, such as the missing file.
     */
    private static final String API = "http://api.games.example";
    private Application app;
    private DownloadEngine engine;
    private final List<String> events = new ArrayList<>();

    private TestSupport.HeldServer held;

    @Before
    public void setUp() throws Exception {
        TestSupport.deviceStorage();
        app = RuntimeEnvironment.getApplication();
        engine = newEngine();
        // 600 * 1024 is 614400 bytes, so half of it is 307200.
        held = new TestSupport.HeldServer(600 * 1024);
    }

    @After
    public void tearDown() {
        held.stop();
    }

    private DownloadEngine newEngine() {
        // A fresh engine with 2 as its second argument; the queue test later fills its executor
        // with two blocking jobs.
        DownloadEngine e = new DownloadEngine(app, 2);
        e.init(app);
        e.setStoreListener(new DownloadNotifier(app));
        e.addListener(new DownloadListener() {
            @Override
            public void onFinished(boolean result, DownloadInfo info) {
                events.add("finished " + result + " " + info.name);
            }

            @Override
            public void onStarted(DownloadInfo info) {
                events.add("started " + info.name);
            }

            @Override
            public void onRemoved(DownloadInfo info) {
                events.add("removed " + info.name);
            }
        });
        return e;
    }

    /**
     * The package name is com.example plus the name without .apk, so whole.apk gives
     * com.example.whole, as the progress broadcast later shows; the extras string comes back as
     * that broadcast's imageUrl.
     */
    private DownloadRequest request(String url, String name) {
        return new DownloadRequest.Builder(engine).setName(name).setPath(url).setUserId("u1")
                .setPackageName("com.example." + name.replace(".apk", "")).setGameId("9")
                .setExtras("//img.example/9.png").build();
    }

    /**
     * Looks up a live task by key, which is the download URL in every test; null when the engine
     * has none.
     */
    private DownloadInfo info(String key) throws Exception {
        for (DownloadInfo info : engine.getTasks()) {
            if (info.key.equals(key)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Reads persisted rows through a new TaskDao, so it shows what a restart would load rather
     * than what the engine holds in memory; null when no row has the key.
     */
    private DownloadInfo savedRow(String key) {
        for (DownloadInfo info : new TaskDao(app).queryAllTasks()) {
            if (key.equals(info.key)) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void downloadRunsToDoneAndIsReported() throws Exception {
        String url = held.url("whole.apk");
        request(url, "whole.apk").start();
        // quick state changes reach the main thread as the last one: the start is seen while held
        waitFor(() -> events.contains("started whole.apk"));
        held.release();
        waitFor(() -> events.contains("finished true whole.apk"));

        DownloadInfo info = info(url);
        assertArrayEquals(held.data, Files.readAllBytes(new File(info.path, info.name).toPath()));
        // After a successful run the saved row holds state 2 and the full length.
        assertEquals(2, savedRow(url).state);
        assertEquals(held.data.length, savedRow(url).finishedLength);
        // Exactly two events, so no second start and no extra finish was logged.
        assertEquals(Arrays.asList("started whole.apk", "finished true whole.apk"), events);
        assertTrue(engine.getRequests().isEmpty());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean installNotice = false;
        // Any notification titled with the file name and "下载完成" counts; the others are ignored.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            installNotice |= "whole.apk下载完成".equals(shadowOf(n).getContentTitle().toString());
        }
        assertTrue(installNotice);
        // nothing is downloading any more, so the ongoing notice is gone
        assertNull(shadowOf(nm).getNotification(10001));

        // every 128 KB the task broadcasts its progress for the floating badge
        Intent progress = null;
        // The last progress broadcast is kept: 614400 bytes pass four 131072-byte marks, so
        // several were sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("ACTION_PROGRESS_CHANGED".equals(intent.getAction())) {
                progress = intent;
            }
        }
        assertEquals("com.example.whole", progress.getStringExtra("package_name"));
        assertEquals("//img.example/9.png", progress.getStringExtra("imageUrl"));
        assertEquals("下载中", progress.getStringExtra("status"));
        assertTrue(Integer.parseInt(progress.getStringExtra("progress")) > 0);
    }

    /**
     * Starts the held file, pauses it once its first half has arrived, and returns the offset
     * saved in its row.
     */
    private long pauseHalfway(String url) throws Exception {
        DownloadRequest request = request(url, "slow.apk");
        request.start();
        // Waits for at least 307200 bytes while the server still holds the rest back.
        waitFor(() -> info(url).finishedLength >= held.data.length / 2);
        request.pause();
        // Releasing after the pause lets the blocked read return, so the worker sees the pause and
        // reports finished false.
        held.release();
        waitFor(() -> events.contains("finished false slow.apk"));
        long saved = savedRow(url).finishedLength;
        assertTrue(saved > 0 && saved < held.data.length);
        return saved;
    }

    /**
     * Resumes the paused file and checks that it ends whole on disk.
     */
    private void resumeToTheEnd(String url) throws Exception {
        // A paused request stays in getRequests, unlike a finished one, so index 0 is the paused
        // download.
        engine.getRequests().get(0).resume();
        waitFor(() -> events.contains("finished true slow.apk"));
        assertArrayEquals(held.data, Files.readAllBytes(new File(info(url).path, "slow.apk").toPath()));
    }

    @Test
    public void pauseThenResumeCompletesWithRange() throws Exception {
        String url = held.url("slow.apk");
        long saved = pauseHalfway(url);
        resumeToTheEnd(url);
        // ranges.get(1) is the Range header of the second request: with 300000 bytes saved it
        // would read bytes=300000-614400.
        assertEquals("bytes=" + saved + "-" + held.data.length, held.ranges.get(1));
    }

    @Test
    public void resumeAnsweredWithTheWholeFileRewritesIt() throws Exception {
        String url = held.url("slow.apk");
        pauseHalfway(url);
        // The server now ignores Range and sends all 614400 bytes; appended after the saved part
        // they would make the file longer than data, and the comparison in resumeToTheEnd would
        // fail.
        held.ignoreRange = true;
        resumeToTheEnd(url);
    }

    @Test
    public void secondStartWhileQueuedIsNotQueuedAgain() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            // Two jobs blocked on the latch take up the workers, so the download job can only wait
            // in the queue.
            engine.executor.submit(() -> {
                busy.await();
                return null;
            });
        }
        DownloadRequest request = request(held.url("slow.apk"), "slow.apk");
        request.start();
        // Starting again while that job waits must not add a second one, so the queue holds 1.
        request.start();
        assertEquals(1, ((ThreadPoolExecutor) engine.executor).getQueue().size());
        // Frees the blocked jobs so the pool threads and the queued download can run.
        busy.countDown();
    }

    @Test
    public void newEngineResumesSavedRow() throws Exception {
        String url = held.url("slow.apk");
        long saved = pauseHalfway(url);
        // the process starts again: a new engine loads the saved row and resumes it
        engine = newEngine();
        // The reloaded row's state reads 4; its request is started, not resumed, yet still asks
        // for the rest from the saved offset. The events list is shared, so the new engine's
        // finish lands in it too.
        assertEquals(4, info(url).state);
        engine.getRequests().get(0).start();
        waitFor(() -> events.contains("finished true slow.apk"));
        assertEquals("bytes=" + saved + "-" + held.data.length, held.ranges.get(1));
        assertArrayEquals(held.data, Files.readAllBytes(new File(info(url).path, "slow.apk").toPath()));
    }

    @Test
    public void finishWhileStartIsReportedDoesNotCrash() throws Exception {
        String url = held.url("slow.apk");
        DownloadRequest request = request(url, "slow.apk");
        request.start();
        // Armed only after the listener is attached and cleared on first use, so the release and
        // the wait happen once.
        boolean[] armed = {false};
        // a slow screen: while it takes in the start, the held half is let go and the task ends
        request.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(DownloadInfo downloadInfo, String key, long progress, long max) {
            }

            @Override
            public void onStatusChanged(String key, int state) {
                // On the first status 1 after arming, the callback stays inside until the executor
                // counts one completed job, so the task ends while its start is still being
                // delivered.
                if (armed[0] && state == 1) {
                    armed[0] = false;
                    held.release();
                    while (((ThreadPoolExecutor) engine.executor).getCompletedTaskCount() < 1) {
                        Thread.yield();
                    }
                }
            }
        });
        armed[0] = true;
        waitFor(() -> events.contains("finished true slow.apk"));
        assertArrayEquals(held.data, Files.readAllBytes(new File(info(url).path, "slow.apk").toPath()));
    }

    @Test
    public void missingFileEndsFailed() throws Exception {
        // No held server here; the host has no such file, so the task finishes false and its row
        // keeps state 3.
        String url = API + "/apk/missing.apk";
        request(url, "missing.apk").start();
        waitFor(() -> events.contains("finished false missing.apk"));
        assertEquals(3, savedRow(url).state);
    }

    @Test
    public void removeCancelsDeletesRowAndReports() throws Exception {
        String url = held.url("slow.apk");
        request(url, "slow.apk").start();
        waitFor(() -> info(url).finishedLength >= held.data.length / 2);
        // Removed while the server still holds the second half.
        engine.removeTask(url);
        // Releasing lets the cancelled worker's blocked read return.
        held.release();
        assertNull(savedRow(url));
        assertNull(info(url));
        assertFalse(engine.hasTask(url));
        assertTrue(events.contains("removed slow.apk"));
        // the canceled task stops without finishing
        Thread.sleep(300);
        // After the pause, no finished-true event and no row shows the cancelled worker neither
        // completed nor wrote its row back.
        TestSupport.waitFor(() -> true);
        assertFalse(events.contains("finished true slow.apk"));
        assertNull(savedRow(url));
    }
}
