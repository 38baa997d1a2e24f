/*
 * Drives the app's dialogs inside a Robolectric activity and checks what each one shows, which
 * listener calls its buttons make and when it closes. Every listener appends a short string to the
 * calls list, so each test asserts on the order of those strings. setUp clears the static
 * LeveledDialog.dialogStack and the static AppConstants.reporting flag before each test, because
 * both would otherwise carry over between tests in the same process.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.huimee.jytx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;
    /**
     * Listener calls in the order they happened; it starts empty for every test because JUnit
     * makes a new test instance for each test method.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The priority dialogs queue through this static stack, so entries left by an earlier test
        // would decide whether a new dialog shows or waits.
        LeveledDialog.dialogStack.clear();
        // The title-tap test switches this flag on, so every test starts with it false.
        AppConstants.reporting = false;
    }

    /**
     * Builds a level N dialog whose content is "内容" followed by N, so level 1 reads 内容1 as checked
     * later, and whose buttons log "confirm N" or "cancel N".
     */
    private PriorityDialog priority(int level) {
        return new PriorityDialog(activity, level, "内容" + level, "好", "不", new PriorityDialog.PriorityListener() {
            @Override
            public void onConfirm() {
                calls.add("confirm " + level);
            }

            @Override
            public void onCancel() {
                calls.add("cancel " + level);
            }
        });
    }

    /**
     * Clicks the view with that id inside the dialog; an id missing from the dialog's layout makes
     * findViewById return null, and the click then throws.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void lowerLevelWaitsForHigherAndSameLevelReplaces() {
        PriorityDialog high = priority(2);
        high.show();
        PriorityDialog low = priority(1);
        // Level 1 is below the showing level 2, so show() leaves this dialog hidden and waiting
        // rather than on screen.
        low.show();
        assertTrue(high.isShowing());
        assertFalse(low.isShowing());
        // Confirming the higher dialog both runs its listener and hands the screen to the waiting
        // lower one.
        click(high, R.id.tv_confirm);
        assertEquals("confirm 2", calls.get(0));
        assertFalse(high.isShowing());
        assertTrue(low.isShowing());
        assertEquals("内容1", ((TextView) low.findViewById(R.id.tv_content)).getText().toString());

        // A second level-1 dialog shown while the first is up becomes entry 1 of the stack; since
        // the next call logged is "cancel 1", cancelling the showing dialog runs only its own
        // listener.
        PriorityDialog second = priority(1);
        second.show();
        assertSame(second, LeveledDialog.dialogStack.get(1));
        click(low, R.id.tv_cancel);
        assertEquals("cancel 1", calls.get(1));
    }

    @Test
    public void waitingDialogOfAFinishedActivityIsDroppedNotShown() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // This dialog belongs to a different activity and has a null listener, so its confirm
        // button has to work without one.
        PriorityDialog high = new PriorityDialog(other, 2, "内容2", "好", "不", null);
        high.show();
        PriorityDialog low = priority(1);
        low.show();
        // The waiting dialog's activity finishes before the higher dialog closes; when the stack
        // moves on, that entry is dropped, which is why the stack ends empty instead of still
        // holding it.
        activity.finish();
        click(high, R.id.tv_confirm);
        assertFalse(low.isShowing());
        assertTrue(LeveledDialog.dialogStack.isEmpty());
    }

    /**
     * Builds and shows a privacy dialog whose two buttons log "agree" or "refuse".
     */
    private PrivacyDialog privacy() {
        PrivacyDialog dialog = new PrivacyDialog(activity, 5, new PrivacyDialog.PrivacyListener() {
            @Override
            public void onAgree() {
                calls.add("agree");
            }

            @Override
            public void onRefuse() {
                calls.add("refuse");
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void privacyButtonsLinksAndDebugTaps() {
        PrivacyDialog dialog = privacy();
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.privacy_tv)).getText();
        // The body text must carry exactly two ClickableSpan links; each is fired by calling its
        // onClick, after which the page it opened is the latest dialog ShadowDialog saw.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(dialog.findViewById(R.id.privacy_tv));
            WebPageDialog page = (WebPageDialog) ShadowDialog.getLatestDialog();
            assertTrue(page.isShowing());
            // Both pages' titles begin with the same two characters, so one check covers both
            // links.
            assertTrue(page.titleView.getText().toString().startsWith("用户"));
            page.closeView.performClick();
            assertFalse(page.isShowing());
        }

        // six taps on the title within 1.5 s turn logging on; five do not, nor six spread wider
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // After the 2 s advance, the first five taps fall at 0, 400, 800, 1200 and 1600 ms and the
        // sixth at 2000 ms, so those six taps span 2.0 s, more than 1.5 s, and logging stays off.
        View title = dialog.findViewById(R.id.title_tv);
        for (int i = 0; i < 5; i++) {
            title.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        }
        assertFalse(AppConstants.reporting);
        title.performClick();
        assertFalse(AppConstants.reporting);
        // Five more taps at 2250, 2500, 2750, 3000 and 3250 ms make the last six taps span 1250
        // ms, inside the window.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            title.performClick();
        }
        assertTrue(AppConstants.reporting);

        click(dialog, R.id.agree_tv);
        assertFalse(dialog.isShowing());
        // A fresh dialog is needed for refuse because agree already closed the first one; the
        // final list also shows that the link and title taps logged nothing.
        click(privacy(), R.id.refuse_tv);
        assertEquals("[agree, refuse]", calls.toString());
    }

    @Test
    public void sheetConfirmOnlyHidesCancelAndDivider() {
        // The constructor that takes only a confirm action hides both the cancel button and the
        // divider beside it.
        SheetMessageDialog sheet = new SheetMessageDialog(activity, "只有确定", () -> calls.add("sheet confirm"));
        sheet.show();
        assertEquals(View.GONE, sheet.cancelView.getVisibility());
        assertEquals(View.GONE, sheet.divider.getVisibility());
        assertEquals("只有确定", sheet.contentView.getText().toString());
        sheet.confirmView.performClick();
        assertFalse(sheet.isShowing());

        // With both actions the divider stays visible; the list holds a single "sheet confirm", so
        // this second dialog's confirm never ran.
        SheetMessageDialog both = new SheetMessageDialog(activity, "两个", () -> calls.add("sheet confirm"),
                () -> calls.add("sheet cancel"));
        both.show();
        assertEquals(View.VISIBLE, both.divider.getVisibility());
        both.cancelView.performClick();
        assertEquals("[sheet confirm, sheet cancel]", calls.toString());
    }

    @Test
    public void updateTapShowsProgressOnceUntilRetryAndForcedHidesClose() {
        UpdateDialog.UpdateListener listener = new UpdateDialog.UpdateListener() {
            @Override
            public void onUpdate() {
                calls.add("update");
            }

            @Override
            public void onCancel() {
                calls.add("close");
            }
        };
        // Not forced, with version 1.2.0, which the version view shows with a V in front.
        UpdateDialog dialog = new UpdateDialog(activity, "1.2.0", "修复问题", false, listener);
        dialog.show();
        assertEquals("V1.2.0", dialog.versionView.getText().toString());
        // The first tap starts the download: the progress bar appears and the button text changes.
        dialog.updateButton.performClick();
        assertEquals(View.VISIBLE, dialog.progressBar.getVisibility());
        assertEquals("正在下载中", dialog.updateText.getText().toString());
        // A second tap while the download runs does not call onUpdate again, so calls still holds
        // a single "update".
        dialog.updateButton.performClick();
        assertEquals("[update]", calls.toString());
        // showRetry sets the progress bar to INVISIBLE and lets the next tap call onUpdate once
        // more.
        dialog.showRetry();
        assertEquals(View.INVISIBLE, dialog.progressBar.getVisibility());
        dialog.updateButton.performClick();
        dialog.closeButton.performClick();
        assertEquals("[update, update, close]", calls.toString());
        assertFalse(dialog.isShowing());
        // the dialog's width is a share of the screen, not zero
        assertTrue(dialog.getWindow().getAttributes().width > 0);

        // With an empty version and forced set, both the close button and the version are
        // INVISIBLE, which keeps their space in the layout, unlike GONE.
        UpdateDialog forced = new UpdateDialog(activity, "", "必须更新", true, listener);
        forced.show();
        assertEquals(View.INVISIBLE, forced.closeButton.getVisibility());
        assertEquals(View.INVISIBLE, forced.versionView.getVisibility());
    }

    @Test
    public void confirmDeleteAndMessageCallTheirListenersAndClose() {
        ConfirmDialog confirm = new ConfirmDialog(activity, () -> calls.add("confirm"));
        confirm.show();
        click(confirm, R.id.tv_confirm);
        assertFalse(confirm.isShowing());
        ConfirmDialog cancelled = new ConfirmDialog(activity, () -> calls.add("confirm"));
        // cancelListener is a field set before show; tapping cancel runs it and closes the dialog.
        cancelled.cancelListener = () -> calls.add("cancel");
        cancelled.show();
        click(cancelled, R.id.tv_cancel);
        assertFalse(cancelled.isShowing());

        // One pass per button, confirm and then cancel, each on a fresh DeleteDialog and
        // MessageDialog, which gives the interleaved order checked at the end.
        for (int id : new int[]{R.id.tv_confirm, R.id.tv_cancel}) {
            DeleteDialog delete = new DeleteDialog(activity);
            delete.show();
            // The listener is attached after show, so the delete buttons take it at click time,
            // not when the dialog is built.
            delete.setOnClickListener(new DeleteDialog.DeleteListener() {
                @Override
                public void onCancel() {
                    calls.add("delete cancel");
                }

                @Override
                public void onConfirm() {
                    calls.add("delete confirm");
                }
            });
            click(delete, id);
            assertFalse(delete.isShowing());

            MessageDialog message = new MessageDialog(activity, "消息", new MessageDialog.MessageListener() {
                @Override
                public void onConfirm() {
                    calls.add("message confirm");
                }

                @Override
                public void onCancel() {
                    calls.add("message cancel");
                }
            });
            message.show();
            assertEquals("消息", message.contentView.getText().toString());
            click(message, id);
            assertFalse(message.isShowing());
        }
        assertEquals("[confirm, cancel, delete confirm, message confirm, delete cancel, message cancel]", calls.toString());
    }
}
