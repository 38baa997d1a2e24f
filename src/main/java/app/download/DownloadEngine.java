/*
 * Keeps every download in three maps that share one key. infos holds each task's data, tasks holds
 * a DownloadTask for each unfinished one, and requests caches the DownloadRequest handed to the
 * UI. init loads the saved rows through TaskDao, and startTask adds a task and queues it.
 * notifyStarted and notifyFinished send task events first to the listeners and then to the store
 * listener. The maps change only under the engine's lock, and listeners are called outside it on a
 * copy of the list.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Description：下载引擎。Holds every task by key, runs them on a pool of maxThreads threads and
 * reports whole-task events on the main thread. Finished tasks stay as data only.
 */
public class DownloadEngine {

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public TaskDao taskDao;
    /**
     * A fixed pool of maxThreads threads, so at most that many submitted jobs run at once and the
     * rest wait in the pool's queue.
     */
    public ExecutorService executor;
    public List<DownloadManager2.TaskCallback> taskCallbacks = new ArrayList<>();

    private Context context;
    /**
     * LinkedHashMap keeps insertion order, so getTasks and getRequests list tasks in the order
     * they were added, which at init is the order TaskDao returned them.
     */
    private final Map<String, DownloadInfo> infos = new LinkedHashMap<>();
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    /**
     * Cached so that one key keeps returning the same DownloadRequest, and the progress listener
     * set on it, until the task is replaced or removed.
     */
    private final Map<String, DownloadRequest> requests = new LinkedHashMap<>();
    private final List<DownloadListener> listeners = new ArrayList<>();
    private TaskStoreListener storeListener;

    public DownloadEngine(Context context, int maxThreads) {
        this.context = context.getApplicationContext();
        this.taskDao = new TaskDao(this.context);
        this.executor = Executors.newFixedThreadPool(maxThreads);
    }

    /**
     * Loads the saved tasks. One that was running or queued when the process ended is paused, so
     * it resumes from finishedLength when started again.
     */
    public synchronized void init(Context context) {
        for (DownloadInfo info : taskDao.queryAllTasks()) {
            // Nothing in the new process is running these tasks, and notifyStore counts only
            // states 1 and 5, so leaving them unchanged would report them as downloading.
            if (info.state == 1 || info.state == 5) {
                info.state = 4;
            }
            addTask(info);
        }
    }

    /**
     * 下载文件夹：the app's external files, which FileProvider serves.
     */
    public File getDownloadDir() {
        return new File(context.getExternalFilesDir(null), "apk");
    }

    /**
     * A key whose task is live keeps that task; a finished one is replaced.
     */
    public synchronized void addTask(DownloadInfo info) {
        // A live key returns before infos is touched, so a second startTask with new data for the
        // same key keeps the first data.
        if (tasks.containsKey(info.key)) {
            return;
        }
        infos.put(info.key, info);
        // The old request still points at the replaced DownloadInfo; dropping it makes getRequest
        // build a new one around the new info.
        requests.remove(info.key);
        // A task in state 2 gets no DownloadTask, so it lives only in infos and getTask returns
        // null for it.
        if (info.state != 2) {
            tasks.put(info.key, new DownloadTask(context, this, info));
        }
    }

    /**
     * Adds the task when it is new and puts it in the queue. The callback gets the request that
     * drives it.
     */
    public void startTask(DownloadInfo info, DownloadRequest.RequestCallback callback) {
        DownloadTask task;
        DownloadRequest request;
        // The map work is done under the lock, but task.start and the callback run after it is
        // released, so neither holds the engine's lock while it runs.
        synchronized (this) {
            addTask(info);
            task = tasks.get(info.key);
            // The request is built from the stored info, which is the earlier object, not the one
            // passed in, when the key was already live.
            request = getRequest(infos.get(info.key));
        }
        // task is null when the info has state 2 and no live task exists, so starting a finished
        // task only hands back its request.
        if (task != null) {
            task.start();
        }
        if (callback != null) {
            callback.onRequest(request);
        }
    }

    public synchronized DownloadTask getTask(String key) {
        return tasks.get(key);
    }

    public synchronized List<DownloadInfo> getTasks() {
        return new ArrayList<>(infos.values());
    }

    /**
     * 未完成任务的下载器
     */
    public synchronized List<DownloadRequest> getRequests() {
        List<DownloadRequest> list = new ArrayList<>();
        // Paused, failed and queued tasks are all included; only state 2 is left out.
        for (DownloadInfo info : infos.values()) {
            if (info.state != 2) {
                list.add(getRequest(info));
            }
        }
        return list;
    }

    /**
     * Not synchronized itself: its only callers, startTask's locked block and getRequests, already
     * hold the lock.
     */
    private DownloadRequest getRequest(DownloadInfo info) {
        DownloadRequest request = requests.get(info.key);
        if (request == null) {
            request = new DownloadRequest(this, info);
            requests.put(info.key, request);
        }
        return request;
    }

    public synchronized boolean hasTask(String key) {
        return infos.containsKey(key);
    }

    /**
     * 移除任务：cancels it, deletes its row and tells the listeners.
     */
    public void removeTask(String key) {
        DownloadInfo info;
        synchronized (this) {
            // All three maps are cleared in one locked step, so no other thread sees the task half
            // removed, and cancel runs under the same lock.
            info = infos.remove(key);
            requests.remove(key);
            DownloadTask task = tasks.remove(key);
            if (task != null) {
                task.cancel();
            }
        }
        // An unknown key stops here, so removing a key twice deletes the row and notifies the
        // listeners only once.
        if (info == null) {
            return;
        }
        taskDao.deleteTask(info);
        // Iterates over a copy, so a listener may call removeListener from inside onRemoved
        // without breaking the loop.
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onRemoved(info);
        }
        notifyStore();
    }

    public synchronized void addListener(DownloadListener listener) {
        // A repeated add is ignored, so a listener registered twice is still called only once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void setStoreListener(TaskStoreListener listener) {
        this.storeListener = listener;
    }

    public void notifyStarted(DownloadInfo info) {
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onStarted(info);
        }
        notifyStore();
    }

    /**
     * A completed task leaves the running set; it is reported to the store listener as removed.
     */
    public void notifyFinished(boolean result, DownloadInfo info) {
        // Only a success drops the live task. A failed task keeps its DownloadTask, so a later
        // startTask finds that same object and calls start on it again.
        if (result) {
            synchronized (this) {
                tasks.remove(info.key);
            }
            if (storeListener != null) {
                // Reported as removed because its state is no longer 1 or 5, so the notifyStore
                // call below no longer lists it.
                storeListener.onTaskRemoved(info);
            }
        }
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onFinished(result, info);
        }
        notifyStore();
    }

    /**
     * Tells the store listener which tasks are still downloading or queued.
     */
    private void notifyStore() {
        if (storeListener == null) {
            return;
        }
        List<DownloadInfo> downloading = new ArrayList<>();
        // getTasks takes the lock and returns a copy, so this loop runs without holding the lock.
        for (DownloadInfo info : getTasks()) {
            if (info.state == 1 || info.state == 5) {
                downloading.add(info);
            }
        }
        storeListener.onLoaded(downloading);
    }
}
