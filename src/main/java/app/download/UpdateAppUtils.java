/*
 * Downloads an APK through the system DownloadManager and opens the package installer when it
 * finishes. downloadApk enqueues a request with the subject as its title and a fixed description,
 * then registers the shared static downloadReceiver once. When a completion broadcast arrives, the
 * receiver looks the download up by id, installs the file on success and posts 0 or -1 on EventBus
 * under the "event_type_wx_login" tag. alreadyDownloading is meant to run before downloadApk: it
 * finds an earlier request with the same title and description and either reports it, reopens it
 * or installs its finished file.
 */
package app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.util.ToastUtils;

import java.io.File;
import java.net.URLDecoder;

import org.simple.eventbus.EventBus;

/**
 * 下载工具类
 */
public class UpdateAppUtils {

    /**
     * One static receiver is shared by every caller; downloadApk registers it at most once,
     * guarded by receiverRegistered.
     */
    public static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                //判断下载是否完毕
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Status and file location are read from the DownloadManager record for the id in
                // the broadcast, not from the intent itself.
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor cursor = downloadManager.query(query);
                // A null or empty cursor means there is no record for that id, so nothing is
                // installed or posted.
                if (cursor != null && cursor.moveToFirst()) {
                    //下载状态
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    // Only successful and failed outcomes do anything; paused, pending and running
                    // fall through with no action.
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            //下载完成
                            //安装APP
                            String filename = null;
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                if (localUri != null) {
                                    filename = Uri.parse(localUri).getPath();
                                }
                            } else {
                                filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            }

                            // installApk returns without doing anything on a null or empty
                            // filename, yet the success event below is still posted.
                            installApk(context, filename);
                            //通知下载成功
                            EventBus.getDefault().post(0, "event_type_wx_login");
                            break;
                        // -1 is the same value that notifyDownloadFailed posts, so listeners see
                        // one failure signal from both places.
                        case DownloadManager.STATUS_FAILED:
                            //下载失败
                            EventBus.getDefault().post(-1, "event_type_wx_login");
                            break;
                        default:
                            break;
                    }
                }
                // The cursor is closed after handling on every path, including when it had no
                // rows.
                if (cursor != null) {
                    cursor.close();
                }

            } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                //点击通知栏
            }
        }
    };
    /**
     * Set once the receiver is registered and not cleared by this class, so later downloads reuse
     * the same registration.
     */
    public static boolean receiverRegistered;

    /**
     * Returns true when a request with this title and downloadApk's fixed description already
     * exists and has been handled here, so the caller should not enqueue another. Only the first
     * matching row decides: running shows a toast, paused shows a toast and opens the system
     * downloads screen, and a successful download whose file is still on disk is installed again.
     * A successful record whose file is gone, or any other status, returns false so a fresh
     * download can start.
     */
    public static boolean alreadyDownloading(Context context, String subject) {
        //是否有相同的下载任务
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // The status flags are combined with bitwise OR, so one query returns rows in any of the
        // three states; failed and pending rows are left out.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL);
        Cursor c = dm.query(query);
        int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
        int descriptionIdx = c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);

        while (c.moveToNext()) {
            String title = c.getString(titleIdx);
            String description = c.getString(descriptionIdx);
            // The description check separates downloads started by downloadApk from other
            // downloads that share the same title.
            if (title.equals(subject) && description.equals("搜游记下载")) {

                int status = c.getInt(statusIdx);
                if (status == DownloadManager.STATUS_RUNNING) {
                    c.close();
                    ToastUtils.show(context, subject + " 已有相同任务，可下拉通知栏查看");
                    return true;
                }
                if (status == DownloadManager.STATUS_PAUSED) {
                    c.close();
                    ToastUtils.show(context, subject + "已有相同任务");
                    context.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); //打开Android系统自带下载管理器
                    return true;
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // A missing URI or a deleted file makes the old record useless, so false lets
                    // the caller download again.
                    if (uri == null || uri.length() == 0 || !localFileExists(uri)) {
                        c.close();
                        return false;
                    }

                    String filename = null;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        filename = Uri.parse(uri).getPath();
                    } else {
                        filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    // The cursor is closed before installApk starts an activity; every return path
                    // in this method closes it.
                    c.close();
                    //安装提示框
                    installApk(context, filename);
                    ToastUtils.show(context, subject + "已有相同任务");
                    return true;
                }
                c.close();
                return false;
            }
        }
        // Reached when no row matched both title and description.
        c.close();
        return false;
    }

    //开始下载
    public static void downloadApk(Context context, String url, String subject) {
        // Stops silently below API 9, where DownloadManager is not available.
        if (!supportsDownloadManager()) {
            return;
        }
        // An empty address is reported to the user with a toast and to EventBus listeners through
        // notifyDownloadFailed.
        if (url == null || url.isEmpty()) {
            ToastUtils.show(context, "下载地址异常！");
            notifyDownloadFailed();
            return;
        }
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }
        url = url.trim();
        Log.d("UpdateAppUtils", "downloadApk: 下载地址返回的数据  --  " + url);
        DownloadManager.Request request = null;
        try {
            // The Request constructor throws for schemes other than http and https; that case is
            // reported the same way as an empty address.
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (Exception e) {
            ToastUtils.show(context, "下载异常！");
            notifyDownloadFailed();
            e.printStackTrace();
            return;
        }
        // Title and description are the keys alreadyDownloading matches on, so changing either one
        // breaks duplicate detection.
        request.setTitle(subject);
        request.setDescription("搜游记下载");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            // The notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // Epoch seconds keep repeated downloads of the same subject from sharing one file name; a
        // subject of a/b gives a_b, then the seconds, then .apk.
        String suffix = System.currentTimeMillis() / 1000 + ".apk";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFileNamePart(subject) + suffix);

        // The service comes from the application context, while the receiver below is registered
        // on the caller's context.
        DownloadManager manager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        //订阅下载完成的广播
        if (!receiverRegistered) {
            // The filter asks only for completion broadcasts, so the notification-click branch in
            // the receiver is not reached through this registration.
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(downloadReceiver, filter);
            receiverRegistered = true;
        }

    }

    /**
     * Both slash kinds become underscores so the subject cannot add directories to the Downloads
     * path; a null subject becomes the text null through String.valueOf.
     */
    private static String toFileNamePart(String subject) {
        return String.valueOf(subject).replace('/', '_').replace('\\', '_');
    }

    /**
     * Posts the same -1 under the same tag that the receiver uses for a failed download.
     */
    public static void notifyDownloadFailed() {
        EventBus.getDefault().post(-1, "event_type_wx_login");
    }

    public static boolean localFileExists(String local) {
        try {
            local = local.replace("file:///", "");
            String decode = URLDecoder.decode(local, "UTF-8");
            File localPath = new File(decode);
            if (localPath.exists()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * The authority is the package name plus .provider and must match a provider declared by the
     * app, or getUriForFile rejects it. A failed package lookup is rethrown as
     * IllegalArgumentException.
     */
    public static String getFileProviderAuthority(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                return info.packageName + ".provider";
            } else {
                throw new IllegalArgumentException(" get application info = null, has no meta data! ");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(" get application info error! ", e);
        }
    }

    /**
     * DownloadManager first appeared in API 9.
     */
    public static boolean supportsDownloadManager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Does nothing for a null or empty path. From API 24 a file URI handed to another app throws,
     * so the file is wrapped in a FileProvider content URI and the installer is given read
     * permission; earlier releases pass the plain file URI.
     */
    public static void installApk(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(path);
            uri = FileProvider.getUriForFile(context, getFileProviderAuthority(context), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(path));
        }

        // The APK MIME type makes the system send the intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
