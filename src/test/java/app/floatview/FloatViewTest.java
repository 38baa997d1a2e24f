/*
 * Tests the floating download badge (SubFloatView), its delete target (DeleteFloatWindow),
 * OverlayPermission and FloatBallDialog on a Robolectric activity. Windows are read from the
 * shadow window manager of the activity, and the badge is the window that holds syj_sub_iv.
 * Touches are built with MotionEvent.obtain and dispatched to the badge's view, and the main
 * looper is idled after each step that posts work. calls collects tap and dialog callbacks for the
 * asserts.
 */
package app.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.huimee.dabaoapp.ui.floatview.PermissionFragment;
import com.huimee.jytx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.TestSupport;
import app.config.AppConstants;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating download badge, its delete target, the overlay permission and the float-ball prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {

    private Activity activity;
    private SubFloatView badge;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        badge = new SubFloatView(activity, false);
        badge.show();
        // Runs anything show() left on the main looper, so that the badge's window is in windows()
        // before a test looks for it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views that the activity's window manager holds, newest last. */
    private List<View> windows() {
        ShadowWindowManagerImpl manager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return manager.getViews();
    }

    /**
     * Null once the badge's window is removed; the tests use that to mean the badge is hidden.
     */
    private View badgeView() {
        for (View view : windows()) {
            if (view.findViewById(R.id.syj_sub_iv) != null) {
                return view;
            }
        }
        return null;
    }

    private String text(int id) {
        TextView view = badgeView().findViewById(id);
        // A view that is not VISIBLE reads as "-", so a hidden field is told apart from an empty
        // one in the joined strings.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void firstItemDrivesTheBadgeAndTheLastRemovalHidesIt() {
        // Set beforehand so the test can see that removing one of two items keeps it, and that
        // removing the last clears it.
        AppConstants.updateDialogShown = true;
        badge.updateItem("com.a", "//img.example/a.png", "45", "下载中");
        assertEquals("下载中 45% -", text(R.id.status_tv) + " " + text(R.id.progress_tv) + " " + text(R.id.subscript_tv));
        badge.updateItem("com.b", "//img.example/b.png", "10", "下载中");
        // Updating com.a, which is already there, changes its entry rather than adding a third:
        // the badge shows com.a's new status, hides the progress for the empty value, and the
        // subscript counts two items.
        badge.updateItem("com.a", "//img.example/a.png", "", "待安装");
        assertEquals("待安装 - 2", text(R.id.status_tv) + " " + text(R.id.progress_tv) + " " + text(R.id.subscript_tv));

        // With com.a gone, com.b becomes the first item: its status and 10% are shown, and one
        // item hides the subscript.
        badge.removeItem("com.a");
        assertEquals("下载中 -", text(R.id.status_tv) + " " + text(R.id.subscript_tv));
        assertEquals("10%", ((TextView) badgeView().findViewById(R.id.progress_tv)).getText().toString());
        assertTrue(AppConstants.updateDialogShown);
        badge.removeItem("com.b");
        assertEquals(null, badgeView());
        assertFalse(AppConstants.updateDialogShown);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same, and the coordinates are used as given,
        // with no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void dragReleasedOnTheDeleteTargetHidesTheBadge() throws Exception {
        badge.updateItem("com.a", "", "45", "下载中");
        View view = badgeView();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 500));
        // Dragging 400 pixels down brings up the delete target as the newest window; the idle lets
        // it be added before it is looked up.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 520, 900));
        idle();
        View target = windows().get(windows().size() - 1).findViewById(R.id.delete_ll);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // The release point is the centre of the target on screen, worked out from its location
        // and its size.
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        idle();
        assertEquals(null, badgeView());
        for (View window : windows()) {
            assertEquals(null, window.findViewById(R.id.delete_ll));
        }

        // shown again for a new download, the badge loads that download's icon
        TestSupport.HeldServer icons = new TestSupport.HeldServer(64);
        try {
            badge.show();
            badge.updateItem("com.b", icons.url("b.png"), "5", "下载中");
            // Waits until the server has recorded a request, which shows that the icon of com.b is
            // fetched from its URL after the badge is shown again.
            TestSupport.waitFor(() -> !icons.ranges.isEmpty());
        } finally {
            icons.stop();
        }
    }

    @Test
    public void deleteTargetHiddenBeforeTheWindowAttachesIsNotAdded() {
        // Only created, not yet started or resumed, so the activity's window is not attached when
        // show() and hide() run.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        DeleteFloatWindow target = new DeleteFloatWindow(controller.get(), false);
        target.show();
        target.hide();
        controller.start().resume().visible();
        // After resume and idle no window holds delete_ll, so a hide before the window attaches
        // keeps the target from being added at all.
        idle();
        for (View window : windows()) {
            assertEquals(null, window.findViewById(R.id.delete_ll));
        }
    }

    @Test
    public void releaseSnapsToTheNearerEdgeAndSavesThePosition() {
        badge.setCallback(() -> calls.add("tap"));
        View view = badgeView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Starting 10 pixels from the right edge and moving to x = 10 puts the badge nearer the
        // left edge, which is where it must snap.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, width - 10, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 320));
        idle();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 320));
        // 500 ms of looper time lets the snap run to the end before the position and the saved
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(0, ((WindowManager.LayoutParams) view.getLayoutParams()).x);
        // The saved X is the snapped 0; -1 would mean nothing was saved.
        assertEquals(0, activity.getSharedPreferences(PrefsStore.NAME, 0).getInt("SyFloatViewLocX", -1));
        assertTrue(activity.getSharedPreferences(PrefsStore.NAME, 0).getInt("SyFloatViewLocY", -1) > 0);
        // a quick release counts as a tap
        assertEquals("[tap]", calls.toString());
    }

    @Test
    public void overlayPermissionFollowsTheSetting() {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(OverlayPermission.canDrawOverlays(activity));
        List<Boolean> answers = new ArrayList<>();
        OverlayPermission.requestPermissionWithCallback(activity, answers::add);
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.huimee.jytx", settings.getDataString());
        // The setting is switched on before the result comes back, and the callback then answers
        // true.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("[true]", answers.toString());
        assertTrue(OverlayPermission.canDrawOverlays(activity));
    }

    @Test
    public void floatBallOpenAndCloseReachTheListenerAndClose() {
        for (int id : new int[]{R.id.open_tv, R.id.close_iv}) {
            // A new dialog for each id, because each click is expected to close the dialog it was
            // made on.
            FloatBallDialog dialog = new FloatBallDialog(activity);
            dialog.setOnClickListener(new FloatBallDialog.ActionListener() {
                @Override
                public void onOpen() {
                    calls.add("open");
                }

                @Override
                public void onClose() {
                    calls.add("close");
                }
            });
            dialog.show();
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        // Each click reaches only its own listener method, in the order of the ids.
        assertEquals("[open, close]", calls.toString());
    }
}
