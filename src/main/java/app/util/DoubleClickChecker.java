/*
 * One static timestamp serves the whole app, so a tap anywhere blocks taps everywhere for 500 ms.
 */
package app.util;

import android.os.SystemClock;

/**
 * Drops a tap that comes within MIN_DELAY_TIME of the last one that was let through.
 */
public class DoubleClickChecker {

    private static final long MIN_DELAY_TIME = 500;
    /**
     * Starting at -500 lets the first tap through even when elapsedRealtime is small: at now 100
     * the gap is 600, which is not under 500.
     */
    private static long lastClickTime = -MIN_DELAY_TIME;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A dropped tap does not move lastClickTime, so with taps every 300 ms those at 0, 600 and
        // 1200 pass and those between are dropped.
        if (now - lastClickTime < MIN_DELAY_TIME) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
