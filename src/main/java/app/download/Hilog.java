/*
 * Adds its own prefix and passes the line to Logger, which writes it only while reporting is on.
 */
package app.download;

import app.util.Logger;

/**
 * Log lines of the download tasks.
 */
public class Hilog {

    public static void log(String msg) {
        Logger.log("Hilog：" + msg);
    }
}
