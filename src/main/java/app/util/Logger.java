/*
 * Both methods log under one fixed tag, at info or debug level. They read the flag on every call,
 * so turning it on or off takes effect at once.
 */
package app.util;

import android.util.Log;

import app.config.AppConstants;

/**
 * Writes only while AppConstants.reporting is on (six taps on the privacy dialog's title).
 */
public class Logger {

    private static final String TAG = "jytx";

    public static void log(String msg) {
        if (AppConstants.reporting) {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (AppConstants.reporting) {
            Log.d(TAG, msg);
        }
    }
}
