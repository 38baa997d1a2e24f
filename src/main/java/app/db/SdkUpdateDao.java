/*
 * Reads and writes the sdkupdate table that other packages expose through content providers.
 * queryUpdates maps every row of one provider into SDKUpdateBean objects. queryVersionCodes reads
 * just the two version columns for one package. refreshAllStatuses writes one update status for
 * one package to each of the five provider URIs in AppConstants through updateStatusByPackage.
 * Errors are logged and swallowed rather than thrown, so callers see only empty or null results.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huimee.dabaoapp.bean.SDKUpdateBean;

import app.config.AppConstants;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SdkUpdateDao {

    /**
     * Returns an empty list when the provider gives no cursor or the query throws an Exception.
     * Rows read before an exception mid-iteration are kept in the returned list.
     */
    public static List<SDKUpdateBean> queryUpdates(Context context, Uri uri) {
        List<SDKUpdateBean> updateList = new ArrayList<>();
        // getColumnIndexOrThrow below throws if the provider omits any of these columns; that ends
        // the loop and is logged by the outer catch.
        String[] projection = new String[] {"app_name", "app_icon", "package_name", "download_url", "version_code", "max_version_code", "app_grade", "app_tag", "app_game_id", "app_update_status", "notes"};
        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String appName = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
                        String appIcon = cursor.getString(cursor.getColumnIndexOrThrow("app_icon"));
                        String packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
                        String downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
                        int versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("version_code"));
                        int maxVersionCode = cursor.getInt(cursor.getColumnIndexOrThrow("max_version_code"));
                        String appGrade = cursor.getString(cursor.getColumnIndexOrThrow("app_grade"));
                        String appTag = cursor.getString(cursor.getColumnIndexOrThrow("app_tag"));
                        String notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
                        int gameId = cursor.getInt(cursor.getColumnIndexOrThrow("app_game_id"));
                        int updateStatus = cursor.getInt(cursor.getColumnIndexOrThrow("app_update_status"));
                        SDKUpdateBean updateBean = new SDKUpdateBean();
                        updateBean.setSubject(appName);
                        updateBean.setGame_mobile_icon(appIcon);
                        updateBean.setPackage_name(packageName);
                        updateBean.setPath(downloadUrl);
                        updateBean.setSdkVersionCode(versionCode);
                        updateBean.setSdkMaxVersionCode(maxVersionCode);
                        updateBean.setGrade(appGrade);
                        updateBean.setCustom_tag(appTag);
                        // app_tag feeds both custom_tag and tag. The notes value is read but not
                        // stored in the bean.
                        updateBean.setTag(appTag);
                        updateBean.setGame_id(gameId);
                        updateBean.setUpdateStatus(updateStatus);
                        updateList.add(updateBean);
                    }
                } else {
                    Logger.debug("查询内容提供者：" + uri + "失败，cursor为空");
                }
            } catch (Throwable throwable) {
                // close quietly, then let the original error reach the outer handler
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
                // Rethrowing after the quiet close lets the outer catch log the first error rather
                // than any error raised by close.
                throw throwable;
            }
            // Reached only when the loop finishes without throwing, so the cursor is closed
            // exactly once on either path.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.debug("查询内容提供者：" + uri + ",出错" + e.getMessage());
        }
        return updateList;
    }

    /**
     * Returns {version_code, max_version_code} from the first row matching packageName, for
     * example {3, 5}. It returns null when no row matches, the cursor is null or an Exception
     * occurs, so callers must check for null.
     */
    public static int[] queryVersionCodes(Context context, Uri uri, String packageName) {
        String[] projection = new String[]{"version_code", "max_version_code"};
        String selection = "package_name=?";
        String[] selectionArgs = new String[]{packageName};
        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            int[] versionCodes = null;
            try {
                if (cursor != null) {
                    // Only the first matching row is read; later duplicates for the same package
                    // are ignored.
                    if (cursor.moveToNext()) {
                        versionCodes = new int[]{
                                cursor.getInt(cursor.getColumnIndexOrThrow("version_code")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("max_version_code"))
                        };
                    }
                } else {
                    Logger.debug("查询内容提供者：cursor为空");
                }
            } catch (Throwable throwable) {
                // close quietly, then let the original error reach the outer handler
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw throwable;
            }
            if (cursor != null) {
                cursor.close();
            }
            return versionCodes;
        } catch (Exception e) {
            Logger.debug("查询内容提供者出错：" + e.getMessage());
        }
        return null;
    }

    /**
     * Each URI is updated separately and each failure is logged on its own, so a provider that is
     * absent or fails does not stop the remaining ones.
     */
    public static void refreshAllStatuses(Context context, String packageName, int status) {
        Logger.debug("集合包开始更新sdk版本数据库的appUpdateStatus值");
        updateStatusByPackage(context, AppConstants.sdkUpdateUriPlus, packageName, status);
        updateStatusByPackage(context, AppConstants.sdkUpdateUriSoyou, packageName, status);
        updateStatusByPackage(context, AppConstants.sdkUpdateUriWelfare, packageName, status);
        updateStatusByPackage(context, AppConstants.sdkUpdateUriSoyoubox, packageName, status);
        updateStatusByPackage(context, AppConstants.sdkUpdateUriWelfareVersion, packageName, status);
        Logger.debug("集合包完成更新sdk版本数据库的appUpdateStatus值");
    }

    public static void updateStatusByPackage(Context context, Uri uri, String packageName, int status) {
        ContentValues values = new ContentValues();
        values.put("app_update_status", status);
        String selection = "package_name=?";
        String[] selectionArgs = new String[]{packageName};
        try {
            // Zero affected rows is logged as a failure but not otherwise reported. An Exception
            // from the resolver is logged with its stack trace and swallowed.
            int rowsAffected = context.getContentResolver().update(uri, values, selection, selectionArgs);
            Logger.debug("更新内容提供者：" + uri.toString() + "，" + (rowsAffected > 0 ? "更新成功" : "更新失败"));
        } catch (Exception e) {
            Logger.debug("更新内容提供者：" + uri.toString() + "，更新出错：" + e.getMessage());
            e.printStackTrace();
        }
    }

}
