/*
 * Downloads one URL by HTTP GET into the file named info.name inside the directory info.path, and
 * resumes from the stored offset with a Range header. enqueue marks the task queued (state 5) and
 * submits it to the engine's executor. run calls prepare, which handles cancel and pause, sets
 * state 1 and stores the row. It then streams chunks to disk, saves progress and sends a broadcast
 * about every 128 KB, and ends in state 2, 3 or 4. State and progress changes are posted to the
 * engine's handler as two coalesced runnables that fan out to ProgressListeners and the engine's
 * notifications. The listener list is guarded by a lock on DownloadTask.class, so every task
 * shares one lock.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Description：下载任务
 */
public class DownloadTask implements Runnable {

    /**
     * Used only to send the progress broadcast.
     */
    private Context context;
    private DownloadEngine manager;
    //下载任务信息
    private DownloadInfo info;
    //下载监听器的集合
    private List<ProgressListener> listeners;

    /**
     * Set from caller threads and read by the download loop on the executor thread before each
     * read, so at most the current buffer is written after a pause or cancel.
     */
    private volatile boolean paused;
    private volatile boolean canceled;

    /**
     * 构造方法
     *
     * @param manager 下载管理器
     * @param info    下载任务信息
     */
    public DownloadTask(Context context,DownloadEngine manager, DownloadInfo info) {
        this.context = context;
        this.manager = manager;
        this.info = info;
        this.listeners = new ArrayList<ProgressListener>();
    }

    /**
     * 监听下载状态
     */
    public void addListener(ProgressListener listener) {
        synchronized (DownloadTask.class) {
            if (listener == null || this.listeners.contains(listener))
                return;
            // A new listener gets the current state at once, before any later change reaches it.
            listener.onStatusChanged(this.info.key, this.info.state);
            this.listeners.add(listener);
        }
    }

    /**
     * After this the posted runnables return early because info is null, and calls that read info,
     * such as enqueue or isRunning, would throw NullPointerException.
     */
    private void release() {
        this.listeners.clear();
        this.manager = null;
        this.info = null;
    }

    public void cancel() {
        // Only sets the flag. prepare or the read loop acts on it by calling release, with no
        // state change, no database write and no notification.
        this.canceled = true;
    }

    /**
     * 开始任务
     */
    public void start() {
        enqueue();
    }

    /**
     * 判断是否正在下载
     *
     * @return true or false
     */
    public boolean isRunning() {
        // State codes as documented on setState: 1 downloading, 2 done, 3 error, 4 paused, 5
        // queued.
        return (1 == this.info.state);
    }

    /**
     * 更新下载进度
     *
     * @param loaded 当前大小
     * @param length 总大小
     */
    private void updateProgress(long loaded, long length) {
        this.info.finishedLength = loaded;
        this.info.contentLength = length;
        // Removing before posting keeps at most one pending progress runnable per task. It reads
        // info when it runs, so it reports the latest byte counts.
        this.manager.handler.removeCallbacks(this.progressRunnable);
        this.manager.handler.post(this.progressRunnable);
    }

    /**
     * 设置当前下载任务状态
     *
     * @param state          1 下载中，2 完成，3 异常，4 暂停，5 排队中
     * @param isNeedUpdateDB 是否需要更新数据库
     */
    private void setState(int state, boolean isNeedUpdateDB) {
        this.info.state = state;
        if (isNeedUpdateDB)
            this.manager.taskDao.updateTask(this.info);
        // The runnable reads info.state when it runs, so quick changes collapse. For example,
        // enqueue posts for state 5, but if prepare sets state 1 before the handler runs,
        // listeners see only state 1.
        this.manager.handler.removeCallbacks(this.notifyRunnable);
        this.manager.handler.post(this.notifyRunnable);
    }

    /**
     * 停止任务
     */
    public void pause() {
        // For a running task the flag stops the loop, and run then records state 4 with a database
        // write.
        this.paused = true;
        // 只有排队中的任务立即切换为暂停
        if (this.info.state != 5) {
            return;
        }
        // No database write here. When the executor later runs the task, prepare sees paused and
        // stores state 4.
        setState(4, false);
    }

    /**
     * 下载前准备
     */
    private boolean prepare() {
        // Returns whether run should go on to download.
        if (this.canceled) {
            release();
            return false;
        }
        if (this.paused) {
            setState(4, false);
            // The row is stored even for a task paused before it started, so it can be loaded
            // again as paused.
            if (this.manager.taskDao.isTaskExists(this.info)) {
                this.manager.taskDao.updateTask(this.info);
            }else{
                this.manager.taskDao.insertTask(this.info);
            }
            return false;
        }
        setState(1, false);
        // Posts the resumed offset so listeners show it before the first new bytes arrive.
        this.updateProgress(info.finishedLength, info.contentLength);
        List<DownloadManager2.TaskCallback> callbacks = this.manager.taskCallbacks;
        if (callbacks != null) {
            for (DownloadManager2.TaskCallback callback : callbacks) {
                callback.onTaskPrepared(this.info);
            }
        }
        // Only the first run inserts a row. A resumed task keeps its row, which later updateTask
        // calls overwrite.
        if (!this.manager.taskDao.isTaskExists(this.info)) {
            this.manager.taskDao.insertTask(this.info);
        }
        return true;
    }

    /**
     * 移除监听器
     */
    public void removeListener(ProgressListener listener) {
        synchronized (DownloadTask.class) {
            if (listener == null || !this.listeners.contains(listener))
                return;
            this.listeners.remove(listener);
        }
    }

    /**
     * 加入线程池排队进行下载
     */
    public void enqueue() {
        // A running or queued task is never submitted twice. Clearing paused here lets an earlier
        // pause not stop the new run, while a pause issued after this still does.
        if (isRunning() || this.info.state == 5)
            return;
        setState(5, false);
        this.paused = false;

        // The executor calls run on a worker thread.
        this.manager.executor.submit(this);
    }

    @Override
    public void run() {
        if (!prepare()) {
            return;
        }

        // Resume point: finishedLength bytes are already on disk, and contentLength is the total
        // from an earlier run.
        long start = info.finishedLength;
        long end = info.contentLength;

        InputStream is = null;
        HttpURLConnection conn = null;
        RandomAccessFile rw = null;

        try {
            URL url = new URL(this.info.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(true);
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            // Range is sent only when both values are known. For example, start 1000 and end 5000
            // send "bytes=1000-5000".
            if (start != 0 && end > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-"
                        + end);
            } else {
                // getContentLength returns -1 when the length is unknown or too big for an int, so
                // the header is parsed as a long. If the header is absent, parseLong throws, which
                // the catch turns into state 3.
                end = conn.getContentLength();
                if(end == -1) {
                    String len = conn.getHeaderField("Content-Length");
                    end = Long.parseLong(len);
                }
            }
            // This call sends the request.
            int responseCode = conn.getResponseCode();
            // Anything but a positive length with 200 or 206 ends the run in state 3, saved to the
            // database. On 206, start stays at the resumed offset.
            if (end > 0 && (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                is = conn.getInputStream();
                // A 200 carries the whole file, also when the server ignored Range, so it is
                // written from the start.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    start = 0;
                }
            } else {
                Hilog.log("下载器发送通知：下载异常，服务器返回错误，responseCode:" + responseCode + "," + this.info.name + "," + this.info.packageName);
                setState(3, true);
                return;
            }
            File fileDir = new File(this.info.path);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // On a 206 this keeps the total stored earlier, not the length of the partial body.
            this.info.contentLength = end;
            File file = new File(this.info.path, this.info.name);
            // Mode "rw" keeps existing file contents, and seek puts new bytes right after the
            // resumed offset.
            rw = new RandomAccessFile(file, "rw");
            rw.seek(start);
            byte[] buffer = new byte[8192];
            int len;
            int progressIncrement = 0;
            while (!this.canceled && !this.paused &&
                    ((len = is.read(buffer)) != -1)) {
                rw.write(buffer, 0, len);
                start += len;
                // Progress is posted after every chunk, but the handler coalesces the posts.
                updateProgress(start, end);

                progressIncrement += len;
                // With full 8192-byte reads, the 16th read reaches 131072 bytes, which is 128 KB.
                // The file is synced before the row is updated, so the saved finishedLength never
                // exceeds the bytes on disk.
                if (progressIncrement >= 128 * 1024) { // 累计128KB写一次数据库
                    rw.getFD().sync();
                    manager.taskDao.updateTask(info);
                    Intent intent = new Intent("ACTION_PROGRESS_CHANGED");
                    intent.putExtra("package_name",info.packageName);
                    intent.putExtra("imageUrl",info.extras);
                    // For example, 3000000 of 6000000 bytes gives 50. Math.max avoids dividing by
                    // zero when the length is 0.
                    intent.putExtra("progress",""+((int)((info.finishedLength * 100f) / Math.max(info.contentLength, 1))));
                    intent.putExtra("status","下载中");
                    context.sendBroadcast(intent);
                    progressIncrement = 0;
                }
            }
            conn.disconnect();
            // Flags decide the outcome. Cancel releases without saving, pause saves state 4, and
            // otherwise the read reached end of stream, so the finish time is set and state 2 is
            // saved.
            if (this.canceled) {
                Hilog.log("下载器发送通知：删除下载"+this.info.name+","+this.info.packageName);
                release();
            } else if (this.paused) {
                Hilog.log("下载器发送通知：暂停下载"+this.info.name+","+this.info.packageName);
                setState(4, true);
            } else {
                Hilog.log("下载器发送通知：下载完成"+this.info.name+","+this.info.packageName);
                this.info.finishTime = System.currentTimeMillis();
                setState(2, true);
            }
        } catch (Exception e) {
            Hilog.log("下载器发送通知：下载异常，Exception:" + e.getMessage()+","+this.info.name+","+this.info.packageName);
            setState(3, true);
        } finally {
            // Errors while closing are only printed and do not change the task state.
            try {
                if (rw != null)
                    rw.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Runs on the handler's thread and forwards the state current at run time. States 3 and 4 both
     * report finished(false), and state 5 reaches only ProgressListeners.
     */
    private Runnable notifyRunnable = new Runnable() {

        @Override
        public void run() {
            if (info == null) {
                return;
            }
            synchronized (DownloadTask.class) {
                Hilog.log("收到下载器通知：listeners.size："+listeners.size());
                for (ProgressListener listener : listeners) {
                    listener.onStatusChanged(info.key, info.state);
                }
            }
            switch (info.state) {
                case 1:
                    manager.notifyStarted(info);
                    break;
                case 2:
                    manager.notifyFinished(true, info);
                    // A completed task drops its listeners and info, so later posts do nothing.
                    release();
                    break;
                case 3:
                case 4:
                    manager.notifyFinished(false, info);
                    break;
            }
        }
    };

    /**
     * Sends the latest byte counts to every listener, and does nothing once release has cleared
     * info.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (info == null) {
                return;
            }
            synchronized (DownloadTask.class) {
                for (ProgressListener listener : listeners) {
                    listener.onProgress(info,info.key,
                            info.finishedLength,
                            info.contentLength);
                }
            }
        }
    };
}
