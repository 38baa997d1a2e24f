/*
 * Looks up this app's PackageInfo afresh on every call, through the Application instance, and
 * reads the version name or code from it.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huimee.dabaoapp.app.MyApplication;

/**
 * The running app's version, from its package info.
 */
public class AppInfoUtils {

    /**
     * MyApplication.getInstance is set in its onCreate. The checked exception is rethrown
     * unchecked, so callers need no try block.
     */
    private static PackageInfo packageInfo() {
        MyApplication app = MyApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }
}
