/*
 * A process-wide singleton that forwards every call to one DownloadEngine, which holds the tasks,
 * requests, listeners and store listener. init must run before any other method, because engine
 * stays null until then and each forwarding call would throw NullPointerException. createBuilder
 * binds a DownloadRequest.Builder to that engine and fills it from the arguments. TaskCallback is
 * the hook DownloadTask calls on its executor thread just before a download starts, with the task
 * already in state 1.
 */
package app.download;

import android.content.Context;

import java.util.List;

public class DownloadManager2 {

    private DownloadEngine engine;

    private static class SingletonHolder {
        /**
         * The JVM creates this instance when the holder class is first loaded, on the first
         * getInstance call, and class initialization makes that one-time creation thread-safe
         * without locking.
         */
        private static DownloadManager2 instance = new DownloadManager2();

        private static DownloadManager2 getInstance() {
            return instance;
        }
    }

    public static DownloadManager2 getInstance() {
        return SingletonHolder.getInstance();
    }

    private DownloadManager2() {

    }

    /**
     * 添加监听器
     */
    public void addListener(DownloadListener downloadInfo) {
        this.engine.addListener(downloadInfo);
    }

    /**
     * 添加任务
     */
    public void addTask(DownloadInfo downloadInfo) {
        this.engine.addTask(downloadInfo);
    }

    /**
     * 开始任务
     */
    public void startTask(DownloadInfo downloadInfo, DownloadRequest.RequestCallback requestCallback) {
        this.engine.startTask(downloadInfo, requestCallback);
    }

    /**
     * 获取下载任务列表
     */
    public List<DownloadInfo> getTasks() {
        return this.engine.getTasks();
    }

    /**
     * 获取下载器列表
     */
    public List<DownloadRequest> getRequests() {
        return this.engine.getRequests();
    }

    /**
     * 初始化
     */
    public void init(Context context,int maxDownloadThreadSize) {
        // Each call replaces the engine, so listeners and tasks added to an earlier engine are no
        // longer reached through this manager.
        this.engine = new DownloadEngine(context,maxDownloadThreadSize);
        this.engine.init(context);
    }

    /**
     * 判断是否存在
     */
    public boolean hasTask(String key) {
        return this.engine.hasTask(key);
    }

    /**
     * 创建下载器
     */
    public DownloadRequest.Builder createBuilder(int sdkVersion,String name,String url,String userId,String packageName,String gameId,String extras,int state) {
        DownloadRequest.Builder builder = new DownloadRequest.Builder(this.engine);
        builder.setSdkVersion(sdkVersion);
        builder.setName(name);
        builder.setPath(url);
        builder.setUserId(userId);
        builder.setPackageName(packageName);
        builder.setGameId(gameId);
        builder.setExtras(extras);
        // A new request always starts with update status 0, whatever the other arguments are.
        builder.setUpdateStatus(0);
        builder.setState(state);
        return builder;
    }

    /**
     * 移除任务
     */
    public void removeTask(String key) {
        this.engine.removeTask(key);
    }

    /**
     * 移除监听器
     */
    public void removeListener(DownloadListener downloadInfo) {
        this.engine.removeListener(downloadInfo);
    }
    /**
     * 设置任务存储监听器
     */
    public void setStoreListener(TaskStoreListener listener) {
        engine.setStoreListener(listener);
    }

    public static interface TaskCallback {
        void onTaskPrepared(DownloadInfo info);
    }

}
