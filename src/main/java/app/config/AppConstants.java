/*
 * Shared process-wide state. It holds an IWXAPI handle, mutable status flags, the click-report
 * path that ClickReporter appends to ServerConfig.apiUrl, and five sdkupdate content URIs that
 * SdkUpdateDao.refreshAllStatuses writes to.
 */
package app.config;

import android.net.Uri;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class AppConstants {

    public static IWXAPI wxApi;
    public static boolean updateForced = false;
    public static String clickReportPath = "/collect/mobilegames/click";
    /**
     * The five URIs differ only in provider authority and all end in /sdkupdate;
     * refreshAllStatuses updates them in the order declared here.
     */
    public static final Uri sdkUpdateUriPlus = Uri.parse("content://com.huimee.dabaoappplus.app.provider/sdkupdate");        // 集合包的内容提供者uri
    public static final Uri sdkUpdateUriSoyou = Uri.parse("content://com.huimee.soyoujs.app.provider/sdkupdate");            // 搜游集合包内容提供者uri
    public static final Uri sdkUpdateUriWelfare = Uri.parse("content://com.huimee.welfare.app.provider/sdkupdate");          // 福利集合包内容提供者uri
    public static final Uri sdkUpdateUriSoyoubox = Uri.parse("content://com.huimee.soyoubox.app.provider/sdkupdate");        // 游宝集合包内容提供者uri
    public static final Uri sdkUpdateUriWelfareVersion = Uri.parse("content://com.huimee.welfareversion.app.provider/sdkupdate");          // 福利版集合包内容提供者uri
    /**
     * These flags are plain static booleans, neither volatile nor guarded.
     */
    public static boolean installing = false;
    public static boolean reporting = false;
    public static boolean updateDialogShown = false;
}
