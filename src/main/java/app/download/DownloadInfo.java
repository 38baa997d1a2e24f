/*
 * A plain mutable record with no logic: DownloadRequest.Builder fills it and sets key to url,
 * DownloadEngine keys its maps by key, and state decides whether a task is live, finished or
 * counted as downloading.
 */
package app.download;

/**
 * One download task's data, as TaskDao stores it. state follows DownloadTask.setState: 1 running,
 * 2 done, 3 error, 4 paused, 5 queued. path is the folder that the file called name is written
 * into; extras holds the game's icon address.
 */
public class DownloadInfo {
    public String key;
    public String url;
    public String name;
    public String packageName;
    public String gameId;
    public String userId;
    public String path;
    public int updateStatus;
    public int sdkVersionCode;
    public String source;
    public String extras;
    public int downloadId;
    public long createTime;
    public long finishTime;
    public long contentLength;
    public long finishedLength;
    public int state;
}
