package app.download;

import java.util.List;

/**
 * Description：任务存储监听
 */
public interface TaskStoreListener {

    /**
     * 从存储中加载到任务
     */
    void onLoaded(List<DownloadInfo> downloadInfoList);

    /**
     * 移除任务
     */
    void onTaskRemoved(DownloadInfo downloadInfo);

}
