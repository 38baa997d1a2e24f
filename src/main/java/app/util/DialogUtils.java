/*
 * Applies the flags to one dialog's decor view, and does nothing when the dialog has no window.
 */
package app.util;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * The window setting every dialog applies: it keeps the game's full screen, with the system bars
 * hidden, while the dialog is up.
 */
public class DialogUtils {

    public static void initDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        // getWindow can return null, so the flags are skipped instead of failing.
        if (window == null) {
            return;
        }
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly before they hide again. The LAYOUT
        // flags lay content out as if the bars were absent, so it does not shift when they appear.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
