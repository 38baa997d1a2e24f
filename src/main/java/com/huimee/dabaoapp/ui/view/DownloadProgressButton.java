/*
 * Shows a download row's state as one button. Each state setter goes through show(), which stores
 * the state number, sets the background color and sets the word; getState returns that number for
 * callers to branch on. setProgress keeps the percentage, and only in the downloading state does
 * it also rewrite the text. onDraw paints an orange bar over the grey track before the text, only
 * while downloading or paused; every other state shows a plain colored background.
 */
package com.huimee.dabaoapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * A row's download button: the word for its state, and while downloading the progress, drawn as
 * a bar behind the text. States are the engine's: 1 downloading, 2 done, 3 failed, 4 paused,
 * 5 queued, and 0 after reset.
 */
public class DownloadProgressButton extends TextView {

    private static final int COLOR_IDLE = Color.parseColor("#FF8A00");
    private static final int COLOR_DONE = Color.parseColor("#0EAF56");
    private static final int COLOR_FAILED = Color.parseColor("#DD2222");
    private static final int COLOR_TRACK = Color.parseColor("#999999");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state;
    /**
     * Percent from 0 to 100; onDraw draws the bar width*progress/100 wide, so 50 on a 300 px
     * button fills 150 px, and the value survives a pause.
     */
    private float progress;

    public DownloadProgressButton(Context context) {
        this(context, null);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        reset();
    }

    public int getState() {
        return state;
    }

    public void setCurrentText(String text) {
        setText(text);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Only state 1 shows the number, so a paused button keeps "继续"; 12.34 is shown as "12.3%".
        if (state == 1) {
            setText(String.format(Locale.US, "%.1f%%", progress));
        }
        invalidate();
    }

    public void setDownloading() {
        // Uses the stored progress, so a resumed download shows its last percentage until the next
        // setProgress.
        show(1, String.format(Locale.US, "%.1f%%", progress), COLOR_TRACK);
    }

    public void setCompleted() {
        // Set to a full bar, though onDraw draws no bar in state 2.
        progress = 100;
        show(2, "安装", COLOR_DONE);
    }

    /**
     * Done, in the install style; the caller sets the word.
     */
    public void setInstallState() {
        setCompleted();
    }

    public void setFailed() {
        show(3, "重试", COLOR_FAILED);
    }

    public void setPaused() {
        show(4, "继续", COLOR_TRACK);
    }

    public void setWaiting() {
        show(5, "等待中", COLOR_TRACK);
    }

    public void reset() {
        progress = 0;
        show(0, "下载", COLOR_IDLE);
    }

    private void show(int state, String text, int color) {
        this.state = state;
        setBackgroundColor(color);
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super.onDraw so the text lands on top; the grey track is the background
        // that show() set.
        if (state == 1 || state == 4) {
            paint.setColor(COLOR_IDLE);
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
        }
        super.onDraw(canvas);
    }
}
