/*
 * Shows four lists, each fed from its own source. Unfinished downloads come from the manager's
 * requests and finished ones from tasks in state 2; SDK updates are queried from five providers,
 * and download records are posted for from the backend. The activity listens to the download
 * manager and calls refreshTasks on every started, finished or removed event, while a broadcast
 * receiver feeds progress lines to a floating badge. onCreate must build the adapters before the
 * loads run, and onDestroy undoes its two registrations in reverse order.
 */
package com.huimee.dabaoapp.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huimee.dabaoapp.bean.DownloadActBean;
import com.huimee.dabaoapp.bean.SDKUpdateBean;
import com.huimee.jytx.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.ServerConfig;
import app.db.SdkUpdateDao;
import app.dialog.WebPageDialog;
import app.download.DownloadApi;
import app.download.DownloadInfo;
import app.download.DownloadListener;
import app.download.DownloadManager2;
import app.download.DownloadRequest;
import app.download.UpdateAppUtils;
import app.download.adapter.DownloadActAdapter;
import app.download.adapter.DownloadAdapter;
import app.download.adapter.DownloadListAdapter;
import app.download.adapter.UpdateAdapter;
import app.floatview.SubFloatView;
import app.util.HttpClient;
import app.util.Logger;
import app.util.PrefsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理：downloads in progress, finished downloads, SDK updates and the backend's download
 * records, with the floating badge fed by the tasks' progress broadcasts.
 */
public class Download4Activity extends Activity implements DownloadListener {

    /**
     * These lists back the adapters. Each refresh clears and refills them in place and then
     * notifies, so each adapter keeps the same list object.
     */
    public final List<DownloadRequest> requests = new ArrayList<>();
    public final List<DownloadInfo> finished = new ArrayList<>();
    public final List<SDKUpdateBean> updates = new ArrayList<>();
    public final List<DownloadActBean> records = new ArrayList<>();

    private DownloadAdapter downloadAdapter;
    private DownloadListAdapter finishedAdapter;
    private UpdateAdapter updateAdapter;
    private DownloadActAdapter recordAdapter;
    private SubFloatView subFloatView;

    /**
     * Runs on the main thread. The extras are read with getStringExtra, so progress and status
     * must be sent as strings or they read as null.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // show comes before updateItem on every broadcast, so the badge is visible with the
            // first progress line.
            subFloatView.show();
            subFloatView.updateItem(intent.getStringExtra("package_name"), intent.getStringExtra("imageUrl"),
                    intent.getStringExtra("progress"), intent.getStringExtra("status"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // An absent uid comes back from PrefsStore as an empty string, not null.
        String uid = PrefsStore.getInstance().getString("SP_KEY_UID");

        downloadAdapter = new DownloadAdapter(this, requests, uid, "EVENT_TAG_DL_PAUSE_RESUME");
        // removeTask fires onRemoved, which calls refreshTasks, so the list updates without a
        // refresh here.
        downloadAdapter.setOnDeleteListener(pos -> DownloadManager2.getInstance().removeTask(requests.get(pos).taskId));
        downloadAdapter.setOnItemClickListener(this::openGamePage);

        finishedAdapter = new DownloadListAdapter(this, finished);
        finishedAdapter.setOnItemClickListener(this::openGamePage);
        finishedAdapter.setOnProcessBtnListener(new DownloadListAdapter.OnProcessBtnListener() {
            @Override
            public void onProcess(int pos) {
                DownloadInfo info = finished.get(pos);
                // The file path is the task's folder joined with its name, so a folder ending in
                // apk and name game.apk give apk/game.apk.
                UpdateAppUtils.installApk(Download4Activity.this, info.path + File.separator + info.name);
            }

            @Override
            public void onDelete(int pos) {
                DownloadInfo info = finished.get(pos);
                // The task is removed before the file, so its row is deleted and listeners are
                // told first; delete's result is not checked, so a file that is already gone is
                // not an error.
                DownloadManager2.getInstance().removeTask(info.key);
                new File(info.path, info.name).delete();
            }
        });

        updateAdapter = new UpdateAdapter(this, updates);
        updateAdapter.setOnItemClickListener(this::openGamePage);
        updateAdapter.setOnProcessBtnListener(pos -> {
            SDKUpdateBean bean = updates.get(pos);
            // The update's highest SDK version is passed as the new task's SDK version.
            download(bean.getSdkMaxVersionCode(), bean.getSubject(), bean.getPath(), bean.getPackage_name(),
                    bean.getGame_id() + "", bean.getGame_mobile_icon());
        });

        recordAdapter = new DownloadActAdapter(this, records);
        recordAdapter.setOnItemClickListener(this::openGamePage);
        recordAdapter.setOnProcessBtnListener((pos, installed) -> {
            DownloadActBean bean = records.get(pos);
            if (installed) {
                // getLaunchIntentForPackage returns null for a package that is not installed or
                // has no launcher activity, and the tap then does nothing.
                Intent launch = getPackageManager().getLaunchIntentForPackage(bean.getPackage_name());
                if (launch != null) {
                    startActivity(launch);
                }
            } else {
                // version_number goes into the slot where an update row passes its SDK version.
                download(bean.getVersion_number(), bean.getSubject(), bean.getPath(), bean.getPackage_name(),
                        bean.getGame_id() + "", bean.getGame_mobile_icon());
            }
        });

        bindList(R.id.downloads_rv, downloadAdapter);
        bindList(R.id.finished_rv, finishedAdapter);
        bindList(R.id.updates_rv, updateAdapter);
        bindList(R.id.records_rv, recordAdapter);

        subFloatView = new SubFloatView(this, false);
        // Registered after subFloatView is created, because onReceive uses it at once.
        registerReceiver(progressReceiver, new IntentFilter("ACTION_PROGRESS_CHANGED"));
        // Stays registered until onDestroy, so manager events reach this activity while it exists.
        DownloadManager2.getInstance().addListener(this);

        // All three loads run after the adapters exist. The record load answers later, on the main
        // thread, through HttpClient.
        refreshTasks();
        loadUpdates();
        loadRecords();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registrations. unregisterReceiver throws if the receiver was never
        // registered, so onCreate must have got as far as registerReceiver.
        DownloadManager2.getInstance().removeListener(this);
        unregisterReceiver(progressReceiver);
        subFloatView.hide();
        super.onDestroy();
    }

    private void bindList(int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    public void refreshTasks() {
        // Both lists are rebuilt from scratch on every call: unfinished rows are the requests the
        // manager hands out, and finished rows are tasks in state 2.
        requests.clear();
        requests.addAll(DownloadManager2.getInstance().getRequests());
        finished.clear();
        for (DownloadInfo info : DownloadManager2.getInstance().getTasks()) {
            if (info.state == 2) {
                finished.add(info);
            }
        }
        downloadAdapter.notifyDataSetChanged();
        finishedAdapter.notifyDataSetChanged();
    }

    public void loadUpdates() {
        updates.clear();
        // The providers are queried one by one and their results appended in this fixed order;
        // nothing merges them, so a game found in two providers appears twice.
        updates.addAll(SdkUpdateDao.queryUpdates(this, AppConstants.sdkUpdateUriPlus));
        updates.addAll(SdkUpdateDao.queryUpdates(this, AppConstants.sdkUpdateUriSoyou));
        updates.addAll(SdkUpdateDao.queryUpdates(this, AppConstants.sdkUpdateUriWelfare));
        updates.addAll(SdkUpdateDao.queryUpdates(this, AppConstants.sdkUpdateUriSoyoubox));
        updates.addAll(SdkUpdateDao.queryUpdates(this, AppConstants.sdkUpdateUriWelfareVersion));
        updateAdapter.notifyDataSetChanged();
    }

    public void loadRecords() {
        PrefsStore prefs = PrefsStore.getInstance();
        DownloadApi.fetchDownloadList(prefs.getString("SP_KEY_UID"), prefs.getString("SP_KEY_TOKEN"), new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    // A missing data array throws before clear, so records keeps its earlier rows
                    // when the answer cannot be read.
                    JSONArray data = new JSONObject(json).getJSONArray("data");
                    records.clear();
                    for (int i = 0; i < data.length(); i++) {
                        records.add(toRecord(data.getJSONObject(i)));
                    }
                    recordAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Logger.log("下载记录解析失败：" + e.getMessage());
                }
            }

            @Override
            public void onError(String msg) {
                Logger.log("下载记录获取失败：" + msg);
            }
        });
    }

    /**
     * The opt getters never throw: a missing int or long becomes 0 and a missing string becomes
     * empty.
     */
    private static DownloadActBean toRecord(JSONObject item) {
        DownloadActBean bean = new DownloadActBean();
        bean.setId(item.optInt("id"));
        bean.setGame_id(item.optInt("game_id"));
        bean.setSubject(item.optString("subject"));
        bean.setGame_mobile_icon(item.optString("game_mobile_icon"));
        bean.setPackage_name(item.optString("package_name"));
        bean.setPath(item.optString("path"));
        bean.setVersion_number(item.optInt("version_number"));
        bean.setGrade(item.optString("grade"));
        bean.setSize(item.optLong("size"));
        bean.setCustom_tag(item.optString("custom_tag"));
        bean.setTag(item.optString("tag"));
        return bean;
    }

    /**
     * Starts the package's download unless a task for its address exists.
     */
    private void download(int sdkVersion, String name, String url, String packageName, String gameId, String icon) {
        DownloadManager2 manager = DownloadManager2.getInstance();
        // The url is the task key that build sets, so any address the manager already has,
        // finished ones included, is not started again.
        if (manager.hasTask(url)) {
            return;
        }
        String uid = PrefsStore.getInstance().getString("SP_KEY_UID");
        // build sets the key to this url, so the check above and the new task use the same key.
        manager.createBuilder(sdkVersion, name, url, uid, packageName, gameId, icon, 0).build().start();
        // Called here as well as from onStarted, so the new row appears even before the task
        // reports its start.
        refreshTasks();
    }

    private void openGamePage(String gameId) {
        // Game id 42 opens webUrl followed by "/gamedetail.html?game_id=42".
        new WebPageDialog(this, "游戏详情", ServerConfig.webUrl + "/gamedetail.html?game_id=" + gameId).show();
    }

    @Override
    public void onStarted(DownloadInfo downloadInfo) {
        refreshTasks();
    }

    @Override
    public void onFinished(boolean result, DownloadInfo downloadInfo) {
        refreshTasks();
        if (result) {
            // Only a successful finish removes the badge line; after a failure the line stays.
            subFloatView.removeItem(downloadInfo.packageName);
        }
    }

    @Override
    public void onRemoved(DownloadInfo downloadInfo) {
        refreshTasks();
        // A removed task's line is dropped whether or not the task had finished.
        subFloatView.removeItem(downloadInfo.packageName);
    }
}
