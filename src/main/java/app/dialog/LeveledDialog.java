/*
 * Queues dialogs by integer level so that only the highest pending level is brought up while lower
 * ones wait. show() displays a dialog only when no greater level is registered, and registers it
 * in the shared static map either way. dismiss() unregisters the level, drops waiting dialogs
 * whose activity is finishing, and then shows the highest remaining level if it is not already
 * showing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.huimee.jytx.R;

import androidx.appcompat.app.AppCompatDialog;

import java.util.HashMap;
import java.util.Iterator;

public abstract class LeveledDialog extends AppCompatDialog {

    /**
     * Keyed by level, so a second dialog with the same level replaces the first entry.
     */
    public static HashMap<Integer, LeveledDialog> dialogStack = new HashMap<>();

    public int level;

    public LeveledDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    public LeveledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    /**
     * Returns 0 when the map is empty or holds no positive level; get(0) then finds a dialog only
     * if one was registered at level 0.
     */
    public final int getMaxLevel() {
        int maxLevel = 0;
        Iterator<Integer> iterator = dialogStack.keySet().iterator();
        while (iterator.hasNext()) {
            int level = iterator.next();
            if (level <= maxLevel) {
                continue;
            }
            maxLevel = level;
        }
        return maxLevel;
    }

    public final boolean hasHigherLevel() {
        Iterator<Integer> iterator = dialogStack.keySet().iterator();
        while (iterator.hasNext()) {
            int level = iterator.next();
            if (this.level < level) {
                return true;
            }
        }
        return false;
    }

    /**
     * 关闭后显示剩余层级最高的弹窗
     */
    @Override
    public void dismiss() {
        super.dismiss();
        dialogStack.remove(this.level);
        // A waiting dialog whose activity has finished is dropped, not shown on its dead window.
        Iterator<LeveledDialog> waiting = dialogStack.values().iterator();
        while (waiting.hasNext()) {
            Context owner = ((ContextWrapper) waiting.next().getContext()).getBaseContext();
            if (owner instanceof Activity && ((Activity) owner).isFinishing()) {
                waiting.remove();
            }
        }

        // Example: show level 3, then level 1, and 1 is held back; dismissing 3 leaves max 1, so 1
        // is shown here.
        int maxLevel = getMaxLevel();
        Dialog baseDialog = dialogStack.get(maxLevel);
        if (baseDialog != null && !baseDialog.isShowing()) {
            baseDialog.show();
        }
    }

    @Override
    public void show() {
        // 有更高层级的弹窗时先不显示，待其关闭后再显示
        if (!hasHigherLevel()) {
            super.show();
        }
        dialogStack.put(this.level, this);
    }
}
