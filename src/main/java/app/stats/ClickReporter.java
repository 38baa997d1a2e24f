/*
 * Reports one click event to the click-collection endpoint. The URL is ServerConfig.apiUrl plus
 * AppConstants.clickReportPath, so a change to either static string redirects every report. Each
 * request combines fixed channel values, uid, OAID and IMEI read from PrefsStore, device brand and
 * model, and app version data with the caller's click type and game id.
 */
package app.stats;

import android.os.Build;

import app.config.AppConstants;
import app.config.ServerConfig;
import app.util.AppInfoUtils;
import app.util.HttpClient;
import app.util.Logger;
import app.util.PrefsStore;

import java.util.HashMap;
import java.util.Map;

public class ClickReporter {

    /**
     * These codes are public, static and not final, so any code can reassign them; each starts
     * equal to its own name suffix.
     */
    public static int clickCode100 = 100;
    public static int clickCode107 = 107;
    public static int clickCode110 = 110;
    public static int clickCode111 = 111;
    public static int clickCode112 = 112;
    public static int clickCode113 = 113;
    public static int clickCode114 = 114;
    public static int clickCode115 = 115;
    public static int clickCode116 = 116;
    public static int clickCode117 = 117;
    public static int clickCode118 = 118;
    public static int clickCode120 = 120;
    public static int clickCode121 = 121;
    public static int clickCode122 = 122;
    public static int clickCode123 = 123;
    public static int clickCode124 = 124;
    public static int clickCode125 = 125;
    public static int clickCode216 = 216;
    public static int clickCode217 = 217;

    /**
     * clickType is sent as its decimal string, so passing clickCode110 sends "110". gameId may be
     * null, since HashMap accepts null values.
     */
    public static void reportClick(int clickType, String gameId) {
        Map<String, String> params = new HashMap<>();
        params.put("appType", "1");
        params.put("clickType", "" + clickType);
        params.put("clientChannelUid", "14256688");
        // An empty or missing stored uid, OAID or IMEI is sent as whatever PrefsStore.getString
        // returns for that key.
        params.put("uid", PrefsStore.getInstance().getString("SP_KEY_UID"));
        params.put("packageTypeId", "7");
        params.put("gameid", gameId); //游戏ID
        params.put("channelid", "41425");
        params.put("deviceBrand", Build.BRAND);
        params.put("deviceModel", Build.MODEL);
        params.put("deviceOaid", PrefsStore.getInstance().getString("SP_KEY_OAID"));
        params.put("deviceImei", PrefsStore.getInstance().getString("SP_KEY_IMEI"));
        params.put("deviceVersion", "" + AppInfoUtils.getVersionCode());
        params.put("deviceIdentifying", AppInfoUtils.getVersionName());
        params.put("sdkFileName", ""); //集合包内文件名
        params.put("sdkIdentifying", ""); //集合包内文件标识
        params.put("sdkVersion", ""); //集合包内文件版本号
        // Fire-and-forget like BehaviorTracker: the callbacks only log the click type, and the
        // response body is ignored even on success.
        HttpClient.request(ServerConfig.apiUrl + AppConstants.clickReportPath, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.debug("APP数据埋点成功：" + clickType + "，");
            }

            @Override
            public void onError(String e) {
                Logger.debug("APP数据埋点失败：" + clickType + "，" + e);
            }
        });
    }

}
