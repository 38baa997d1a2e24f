/*
 * Receives a download's start, its finish with a boolean result, and its removal, each with its
 * DownloadInfo.
 */
package app.download;

public interface DownloadListener {

    /**
     * Description：停下来
     */

    void onFinished(boolean result,DownloadInfo downloadInfo);
    /**
     * Description：开始
     */

    void onStarted(DownloadInfo downloadInfo);
    /**
     * Description：移除
     */

    void onRemoved(DownloadInfo downloadInfo);
}
