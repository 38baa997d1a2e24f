/*
 * Sets the static instance before anything else, so code run from the later steps can already
 * reach it through getInstance. It then picks the server, starts the download manager with its
 * thread count, attaches the notifier as store listener and reports the opening.
 */
package com.huimee.dabaoapp.app;

import android.app.Application;

import com.huimee.jytx.R;

import app.config.ServerConfig;
import app.download.DownloadManager2;
import app.download.DownloadNotifier;
import app.stats.BehaviorTracker;

/**
 * The app: selects the server, starts the download engine with its notifier and reports the
 * opening. The server type and the engine's thread count are settings in res/values/config.xml.
 */
public class MyApplication extends Application {

    public static String appSuffix;
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServerConfig.selectServer(getResources().getInteger(R.integer.server_type));
        DownloadManager2.getInstance().init(this, getResources().getInteger(R.integer.max_download_threads));
        DownloadManager2.getInstance().setStoreListener(new DownloadNotifier(this));
        BehaviorTracker.reportAppOpen();
    }
}
