/*
 * Adds a fixed prefix and passes the line to Logger, which may drop it.
 */
package app.download;

import app.util.Logger;

/**
 * Log lines of the download list.
 */
public class DownloadLog {

    public static void log(String msg) {
        Logger.log("DownloadLog：" + msg);
    }
}
