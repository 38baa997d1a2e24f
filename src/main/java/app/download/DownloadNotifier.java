/*
 * Turns download-list changes into system notifications as a TaskStoreListener. onLoaded keeps one
 * ongoing notification under a fixed id in step with the current task list, titles it with a count
 * or with one game's name, and cancels it when the list is empty. onTaskRemoved posts a separate
 * auto-cancel notice per removed task whose tap opens the package installer on the downloaded
 * file, using a content Uri on Android 7.0 and later. On Android 8.0 and later both paths register
 * the channel before posting, since a notification without a channel is not shown there.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.huimee.jytx.R;

import java.io.File;
import java.util.List;

/**
 * 来实现通知内容的更新
 */

public class DownloadNotifier implements TaskStoreListener {
    public String channelId = "下载渠道id";
    public String channelName = "下载提醒";
    public int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
    /**
     * Fixed id for the ongoing progress notice, so each onLoaded call replaces the previous one
     * instead of stacking.
     */
    private int notificationId = 10001;
    /**
     * Static and incremented after each completion notice, so ids 10002, 10003 and so on are
     * handed out across all instances and completion notices never replace each other.
     */
    public static int completionNotificationId = 10002;
    public Context context;
    public NotificationManager notificationManager;

    public DownloadNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }
    /**
     * Builds the FileProvider authority as the package name plus ".provider", the same string
     * FileChooser.openCamera uses. Throws IllegalArgumentException if the package lookup fails.
     */
    public static String getFileProviderAuthority(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                return applicationInfo.packageName + ".provider";
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(" get application info error! ", e);
        }
        throw new IllegalArgumentException(" get application info = null, has no meta data! ");
    }
    @Override
    public void onLoaded(List<DownloadInfo> downInfos) {
        int size=downInfos.size();
        if (size == 0) {
            notificationManager.cancel(notificationId);//现在没有下载，取消通知
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //当sdk版本不低于26
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
                notificationChannel.setShowBadge(true);//显示logo
                // Creating a channel whose id already exists does not add a second one, so this
                // runs on every update without piling up channels.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Intent intent = new Intent();
            intent.setAction("com.huimee.dabaoapp.download.Download4Activity");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Resources resources = context.getResources();
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            // Only the first task in state 1 or 11 supplies a name. If no task is in either state
            // the builder stays empty and the single-task title has no name prefix.
            StringBuilder stringBuilder = new StringBuilder();
            //处理字符串
            for (DownloadInfo downloadInfo : downInfos){
                if (downloadInfo.state == 1 || downloadInfo.state == 11){
                    stringBuilder.append(downloadInfo.name);
                    break;
                }
            }
            // With three tasks the title reads "当前3款游戏下载中". With one task it is that task's name,
            // if one was picked above, followed by the download_notification_title string.
            if (size>1){
                String title = "当前"+size+"款游戏下载中";
                notificationBuilder.setContentTitle(title);
            }else {
                //单个游戏
                String title =  resources.getString(R.string.download_notification_title);
                notificationBuilder.setContentTitle(stringBuilder + title);
            }
            notificationBuilder.setSmallIcon(R.drawable.notify_download)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(channelId);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    public void onTaskRemoved(DownloadInfo downInfo) {
        //当下载完成时
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //当sdk版本不低于26
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
            notificationChannel.setShowBadge(true);//显示logo
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Tasks without a path get no completion notice, though the channel above is still
        // registered.
        if(TextUtils.isEmpty(downInfo.path)) {
            return;
        }
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        // The APK is located as path + separator + name. From Android 7.0 a plain file Uri cannot
        // be handed to another app, so a FileProvider content Uri is used together with a read
        // grant for the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果是7.0以上版本，需要使用转换后的地址
            data = FileProvider.getUriForFile(context, getFileProviderAuthority(context), new File(downInfo.path + File.separator + downInfo.name) );
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(downInfo.path + File.separator + downInfo.name));
        }
        it.setDataAndType(data, "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, it, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentTitle( downInfo.name + "下载完成");
        notificationBuilder.setSmallIcon(R.drawable.notify_download)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }
        notificationManager.notify(completionNotificationId++, notificationBuilder.build());//这里设置为非id起到，两个通知同时存在的效果

    }
}
