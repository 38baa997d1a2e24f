/*
 * Tests the self-update download on Robolectric's DownloadManager. downloadApk enqueues a request;
 * complete() then sets that request's status and hands the completion intent straight to the
 * receiver downloadApk registered. The tests check the request's fields, the activity started
 * afterwards and the integers posted on the EventBus tag subscribed in setUp. alreadyDownloading
 * is run against requests that enqueue() puts in with chosen statuses and destination files.
 */
package app.download;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The self-updater over Robolectric's DownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppUtilsTest {

    private Application app;
    private DownloadManager dm;
    /**
     * Every value posted on the subscribed tag, in order; the tests compare its toString, such as
     * "[0]" or "[-1, -1]".
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Kept in a field so that tearDown unsubscribes the same object setUp subscribed; a second
     * method reference there would be a different object.
     */
    private final EventBus.Subscriber subscriber = events::add;

    @Before
    public void setUp() throws Exception {
        TestSupport.deviceStorage();
        app = RuntimeEnvironment.getApplication();
        dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A static flag, cleared so that nothing an earlier test set carries into this one;
        // complete() asserts that the receiver is registered on this test's Application.
        UpdateAppUtils.receiverRegistered = false;
        EventBus.getDefault().subscribe("event_type_wx_login", subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unsubscribe("event_type_wx_login", subscriber);
    }

    /**
     * Walks ids from 0 up to and including the request count and keeps the last id that has a
     * request, so it finds the newest whether ids begin at 0 or 1: with ids 1 to 3 enqueued the
     * count is 3 and id 3 wins.
     */
    private ShadowDownloadManager.ShadowRequest lastRequest() {
        ShadowDownloadManager shadow = shadowOf(dm);
        DownloadManager.Request last = null;
        for (long id = 0; id <= shadow.getRequestCount(); id++) {
            last = shadow.getRequest(id) == null ? last : shadow.getRequest(id);
        }
        return shadowOf(last);
    }

    /**
     * The system's completion broadcast, to the receiver that downloadApk registered, with the
     * context it registered on (as Android hands it; Robolectric would hand its base context).
     */
    private void complete(Context context, int status) {
        // Set before onReceive, because the receiver reads the status of the download it is told
        // about.
        lastRequest().setStatus(status);
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Any one registered wrapper that holds the static receiver with a filter for the
            // completion action is enough; |= keeps a match once found.
            registered |= wrapper.broadcastReceiver == UpdateAppUtils.downloadReceiver
                    && wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(registered);
        UpdateAppUtils.downloadReceiver.onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastRequest().getId()));
    }

    @Test
    public void completedDownloadInstallsAndPostsZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateAppUtils.downloadApk(activity, "games.example/box.apk", "游戏盒子");
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        assertEquals("https://games.example/box.apk", request.getUri().toString());
        assertEquals("游戏盒子", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));

        complete(activity, DownloadManager.STATUS_SUCCESSFUL);
        // A successful download leads to an ACTION_VIEW intent with the APK MIME type and a
        // content URI from the asserted provider authority.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.huimee.jytx.provider", install.getData().getAuthority());
        assertEquals("[0]", events.toString());
    }

    @Test
    public void failedDownloadAndEmptyAddressPostMinusOne() {
        // Runs on the Application rather than an activity, so the assert below shows that a failed
        // download starts nothing.
        UpdateAppUtils.downloadApk(app, "https://games.example/box.apk", "游戏盒子");
        complete(app, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(app).getNextStartedActivity());
        UpdateAppUtils.downloadApk(app, "", "游戏盒子");
        assertEquals("下载地址异常！", ShadowToast.getTextOfLatestToast());
        // One -1 from the failed download, then one from the empty address, which also shows the
        // asserted toast.
        assertEquals("[-1, -1]", events.toString());
    }

    /**
     * Enqueues straight on the DownloadManager and then sets the status on the request's shadow,
     * which is how these tests give a stored download its state.
     */
    private long enqueue(String title, int status, File file) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://games.example/" + title))
                .setTitle(title).setDescription("搜游记下载").setDestinationUri(Uri.fromFile(file));
        long id = dm.enqueue(request);
        shadowOf(request).setStatus(status);
        return id;
    }

    @Test
    public void alreadyDownloadingFindsRunningPausedAndFinishedTasks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The directory must exist, or createNewFile below fails and "完" would have no file.
        dir.mkdirs();
        enqueue("跑", DownloadManager.STATUS_RUNNING, new File(dir, "a.apk"));
        enqueue("停", DownloadManager.STATUS_PAUSED, new File(dir, "b.apk"));
        File done = new File(dir, "c.apk");
        assertTrue(done.createNewFile());
        enqueue("完", DownloadManager.STATUS_SUCCESSFUL, done);
        // A successful task whose file was never created, to show that a missing file is no match.
        enqueue("丢", DownloadManager.STATUS_SUCCESSFUL, new File(dir, "gone.apk"));

        assertTrue(UpdateAppUtils.alreadyDownloading(activity, "跑"));
        assertEquals("跑 已有相同任务，可下拉通知栏查看", ShadowToast.getTextOfLatestToast());
        assertTrue(UpdateAppUtils.alreadyDownloading(activity, "停"));
        // A paused task opens the system downloads view; a running one only shows the toast, and a
        // finished one with its file present starts ACTION_VIEW.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(UpdateAppUtils.alreadyDownloading(activity, "完"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // a finished task whose file is gone, or another title, is no match
        assertFalse(UpdateAppUtils.alreadyDownloading(activity, "丢"));
        assertFalse(UpdateAppUtils.alreadyDownloading(activity, "别的"));
    }
}
