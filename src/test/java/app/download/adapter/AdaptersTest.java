/*
 * Robolectric tests of the download screens' list adapters. Rows are bound in a RecyclerView and
 * read back as text through TestSupport.rows, and the expected strings show each row's texts
 * joined by " | ". The TAGS table covers how the custom tag and the tag are merged, formatSize is
 * checked to agree across all four adapters, and DownloadAdapter is tried with a hand-driven
 * progress call, a tap on a removed row and a real task served from a HeldServer inside
 * Download4Activity.
 */
package app.download.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huimee.dabaoapp.bean.DownloadActBean;
import com.huimee.dabaoapp.bean.SDKUpdateBean;
import com.huimee.dabaoapp.download.Download4Activity;
import com.huimee.jytx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.TestSupport;
import app.download.DownloadInfo;
import app.download.DownloadManager2;
import app.download.DownloadRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.TestSupport.rows;
import static app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Each row is {custom tag, tag, expected tag text}: "a,b,c" with "x" shows only "a | b", so
     * the custom tag comes first and two tags at most are shown; an empty or null custom tag
     * leaves the tag, which is split on commas too ("p,q" gives "p | q"); two nulls give no tag
     * text.
     */
    private static final String[][] TAGS = {
            {"a,b,c", "x", "a | b"},
            {"", "solo", "solo"},
            {"x,", "y", "x,"},
            {null, "p,q", "p | q"},
            {null, null, ""},
    };

    private static List<String> show(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        // A RecyclerView with no layout manager lays out no children, so rows() would find
        // nothing.
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        return rows(list);
    }

    @Test
    public void tagsTakeCustomTagFirstAndShowAtMostTwo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKUpdateBean[] updates = new SDKUpdateBean[TAGS.length];
        DownloadActBean[] records = new DownloadActBean[TAGS.length];
        for (int i = 0; i < TAGS.length; i++) {
            updates[i] = new SDKUpdateBean();
            // The expected rows show "g.apk" displayed as "g", next to the grade; the size is
            // never set and shows as 0.00B.
            updates[i].setSubject("g.apk");
            updates[i].setGrade("9");
            updates[i].setCustom_tag(TAGS[i][0]);
            updates[i].setTag(TAGS[i][1]);
            records[i] = new DownloadActBean();
            records[i].setSubject("g.apk");
            records[i].setGrade("9");
            records[i].setPackage_name("com.example.absent");
            records[i].setCustom_tag(TAGS[i][0]);
            records[i].setTag(TAGS[i][1]);
        }
        List<String> updateRows = show(activity, new UpdateAdapter(activity, Arrays.asList(updates)));
        List<String> recordRows = show(activity, new DownloadActAdapter(activity, Arrays.asList(records)));
        for (int i = 0; i < TAGS.length; i++) {
            // With no tags the row has no tag segment at all; otherwise the tags are followed by
            // their own " | " separator.
            String tags = TAGS[i][2].isEmpty() ? "" : TAGS[i][2] + " | ";
            assertEquals("g | 9 | 0.00B | " + tags + "更新 |", updateRows.get(i));
            assertEquals("g | 9 | 0.00B | " + tags + "重新安装 |", recordRows.get(i));
        }
    }

    @Test
    public void formatSizeBoundaries() {
        // Boundary pairs: 1024 is the first size shown in KB, 1025 rounds to 1.00KB, and 1048575
        // is still KB, shown as 1024.00KB, one byte before 1048576 becomes 1.00MB; 1073741824 is
        // 1.00GB. All four adapters must give the same text.
        long[] sizes = {1024, 1025, 1536, 1048575, 1048576, 1073741824L};
        String[] shown = {"1.00KB", "1.00KB", "1.50KB", "1024.00KB", "1.00MB", "1.00GB"};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(shown[i], DownloadAdapter.formatSize(sizes[i]));
            assertEquals(shown[i], DownloadListAdapter.formatSize(sizes[i]));
            assertEquals(shown[i], DownloadActAdapter.formatSize(sizes[i]));
            assertEquals(shown[i], UpdateAdapter.formatSize(sizes[i]));
        }
    }

    @Test
    public void downloadRowSpeedIsPerSecondAndATapOnARemovedRowIsDropped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DownloadRequest> items = new ArrayList<>();
        items.add(DownloadManager2.getInstance().createBuilder(1, "s.apk", "http://api.games.example/apk/s.apk",
                "u", "com.example.s", "5", "", 0).build());
        DownloadAdapter adapter = new DownloadAdapter(activity, items, "u", "tag");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Forces layout, so a view holder exists at position 0 for the lookup below.
        rows(list);
        DownloadAdapter.DownloadViewHolder row = (DownloadAdapter.DownloadViewHolder) list.findViewHolderForAdapterPosition(0);
        // 100.5 KB a second for 100 s
        row.lastTime = System.currentTimeMillis() - 100000;
        // 10291200 bytes over 100 s is 102912 bytes a second, which is 100.5 KB; the asserted
        // "100.0KB/S" shows that the part of a KB is dropped before the speed is formatted.
        row.onProgress(null, row.taskId, 10291200, 20582400);
        assertEquals("100.0KB/S", row.statusView.getText().toString());

        items.remove(0);
        adapter.notifyItemRemoved(0);
        TestSupport.nextTap();
        // The holder still refers to a row that is no longer in the list; the test passes only if
        // this click returns without throwing.
        row.actionButton.performClick();
    }

    /** The floating badge's status and progress, or null while it is not shown. */
    private static String badge(Activity activity) {
        ShadowWindowManagerImpl manager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : manager.getViews()) {
            TextView status = view.findViewById(R.id.status_tv);
            if (status != null) {
                return status.getText() + " " + ((TextView) view.findViewById(R.id.progress_tv)).getText();
            }
        }
        return null;
    }

    @Test
    public void downloadRowFollowsTheTaskAndItsButtonPausesAndResumes() throws Exception {
        TestSupport.HeldServer held = new TestSupport.HeldServer(400 * 1024);
        TestSupport.deviceStorage();
        String url = held.url("row.apk");
        try {
            Download4Activity activity = Robolectric.buildActivity(Download4Activity.class).setup().get();
            RecyclerView downloads = activity.findViewById(R.id.downloads_rv);
            DownloadManager2.getInstance().createBuilder(1, "row.apk", url, "u", "com.example.row", "5", "", 0)
                    .build().start();
            activity.refreshTasks();
            // The row waits at 200.00KB of the 400.00KB served, half the file, until release() is
            // called further down.
            waitFor(() -> rows(downloads).get(0).contains("200.00KB/400.00KB"));
            assertTrue(rows(downloads).get(0).startsWith("row | "));
            assertTrue(rows(downloads).get(0).endsWith("50.0% |"));
            // the task's progress broadcast feeds the floating badge
            assertEquals("下载中 32%", badge(activity));

            TestSupport.nextTap();
            rows(downloads);
            downloads.getChildAt(0).findViewById(R.id.download_btn).performClick();
            // Released only after the pause tap, so the download stops at the held point instead
            // of running to the end.
            held.release();
            waitFor(() -> rows(downloads).get(0).contains("暂停下载 | "));
            // Paused, the row's button shows the resume text asserted here.
            assertTrue(rows(downloads).get(0).endsWith("继续 |"));

            TestSupport.nextTap();
            downloads.getChildAt(0).findViewById(R.id.download_btn).performClick();
            waitFor(() -> activity.requests.isEmpty());
            DownloadInfo done = activity.finished.get(activity.finished.size() - 1);
            assertEquals("row.apk", done.name);
            assertEquals(2, done.state);
            // The second request the server saw carries a Range header, so the resumed download
            // asked for bytes rather than fetching the whole file again.
            assertTrue(held.ranges.get(1).startsWith("bytes="));
            // a finished download leaves the badge, which hides when empty
            assertEquals(null, badge(activity));
        } finally {
            // Stopped in finally so that a failed assert still stops the server.
            held.stop();
        }
    }
}
