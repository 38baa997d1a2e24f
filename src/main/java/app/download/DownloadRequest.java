/*
 * Wraps one DownloadInfo for the UI. start and resume go through DownloadEngine.startTask, while
 * pause and setProgressListener look up the live DownloadTask by taskId on every call. Builder
 * fills a new DownloadInfo, and build sets its key, folder and creation time; the engine learns of
 * a built request only when start is called.
 */
package app.download;

/**
 * 下载器：one download as a list row drives it. url holds the game's icon address, which the row
 * shows; the package's own address is the task's url.
 */
public class DownloadRequest {

    public String taskId;
    public String owner;
    public String url;
    public String name;
    public String gameId;

    private DownloadEngine engine;
    private DownloadInfo info;
    private ProgressListener progressListener;

    /**
     * Package-private, so requests come only from the engine's cache or from Builder. The public
     * fields are copied once, so later changes to info do not show in them.
     */
    DownloadRequest(DownloadEngine engine, DownloadInfo info) {
        this.engine = engine;
        this.info = info;
        this.taskId = info.key;
        this.owner = info.userId;
        this.url = info.extras;
        this.name = info.name;
        this.gameId = info.gameId;
    }

    /**
     * Passes the original info. If the engine already holds a live task for the key, it keeps that
     * task and this call only starts it again.
     */
    public void start() {
        engine.startTask(info, null);
    }

    public void pause() {
        // The engine has no task for a finished or unknown key, so pause then does nothing.
        DownloadTask task = engine.getTask(taskId);
        if (task != null) {
            task.pause();
        }
    }

    public void resume() {
        start();
    }

    /**
     * The listener replaces the earlier one and at once gets the task's state.
     */
    public void setProgressListener(ProgressListener listener) {
        DownloadTask task = engine.getTask(taskId);
        // With no live task the listener is only stored; it reaches a task only when this method
        // is called again while one exists.
        if (task != null) {
            // Removing the earlier listener first keeps one listener per request on the task.
            task.removeListener(progressListener);
            task.addListener(listener);
        }
        this.progressListener = listener;
    }

    public interface RequestCallback {
        void onRequest(DownloadRequest request);
    }

    public static class Builder {
        private DownloadEngine engine;
        private DownloadInfo info = new DownloadInfo();

        public Builder(DownloadEngine engine) {
            this.engine = engine;
        }

        public Builder setSdkVersion(int sdkVersion) {
            info.sdkVersionCode = sdkVersion;
            return this;
        }

        public Builder setName(String name) {
            info.name = name;
            return this;
        }

        /**
         * The package's address, which the backend calls path.
         */
        public Builder setPath(String url) {
            info.url = url;
            return this;
        }

        public Builder setUserId(String userId) {
            info.userId = userId;
            return this;
        }

        public Builder setPackageName(String packageName) {
            info.packageName = packageName;
            return this;
        }

        public Builder setGameId(String gameId) {
            info.gameId = gameId;
            return this;
        }

        public Builder setExtras(String extras) {
            info.extras = extras;
            return this;
        }

        public Builder setUpdateStatus(int updateStatus) {
            info.updateStatus = updateStatus;
            return this;
        }

        public Builder setState(int state) {
            info.state = state;
            return this;
        }

        /**
         * The key is the package's address, so one address is one task.
         */
        public DownloadRequest build() {
            // Two builders with the same package address get the same key, so the engine's addTask
            // keeps the first live task and ignores the second.
            info.key = info.url;
            // Every task is written into the same apk folder under the app's external files.
            info.path = engine.getDownloadDir().getAbsolutePath();
            // Wall-clock milliseconds, so the value can be shown or sorted as a date.
            info.createTime = System.currentTimeMillis();
            return new DownloadRequest(engine, info);
        }
    }
}
