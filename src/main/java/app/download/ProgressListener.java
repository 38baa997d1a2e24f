/*
 * Receives byte progress and state-code changes for a task key.
 */
package app.download;

public interface ProgressListener {
    void onProgress(DownloadInfo downloadInfo, String key, long progress, long max);

    void onStatusChanged(String key, int state);
}
