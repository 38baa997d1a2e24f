/*
 * Sends user-action analytics to a fixed counting endpoint. reportBehavior posts four
 * caller-supplied fields plus device "APP", and logs the outcome. The other methods each build the
 * same behavior name from the app label, package name, version name and version code, followed by
 * a fixed suffix, then pass their own action, purpose and page to reportBehavior. Nothing is
 * retried or queued.
 */
package app.stats;

import com.huimee.dabaoapp.app.MyApplication;
import com.huimee.jytx.R;

import app.util.HttpClient;
import app.util.AppInfoUtils;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class BehaviorTracker {

    /**
     * 行为埋点
     *
     * @param behaviorName 行为名称
     * @param behavior     点击的内容
     * @param purpose      目的
     * @param inPage       点击按钮所在页面
     */
    public static void reportBehavior(final String behaviorName, String behavior, String purpose, String inPage) {
        // HashMap accepts null values, so a null argument is passed to HttpClient as-is.
        Map<String, String> params = new HashMap<>();
        params.put("behaviorname", behaviorName); //统计行为码
        params.put("behavior", behavior); //行为
        params.put("purpose", purpose); //目的
        params.put("inpage", inPage); //所在的页面
        params.put("device", "APP");
        // The request is fire-and-forget: both callbacks only log, and the caller gets no result.
        HttpClient.request("http://count.b.games.example/index/behaviorclick/count", params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.debug("行为埋点成功：" + behaviorName + "，" + data);
            }

            @Override
            public void onError(String e) {
                Logger.debug("行为埋点失败：" + behaviorName + "，" + e);
            }
        });
    }

    public static void reportDownload(String downloadType, String downloadName, String downloadUrl, String inPage, boolean download) {
        // For example, label "Games", package "a.b", version name "1.2" and code 5 give
        // "Games-a.b-vstr1.2-v5-" followed by the fixed suffix.
        final String behaviorName = MyApplication.getInstance().getString(R.string.app_name) + "-" + MyApplication.getInstance().getPackageName() + "-vstr" + AppInfoUtils.getVersionName() + "-v" + AppInfoUtils.getVersionCode() + "-t7-id352-s41425-mt0-14256688";
        // download true is logged as a download prompt and false as a confirmed download. purpose
        // joins type and name, so "apk" and "Hero" give "apk-Hero".
        String behavior = download ? "提示下载" : "确认下载";
        String purpose = downloadType + "-" + downloadName;
        reportBehavior(behaviorName, behavior, purpose, "手游下载");
    }

    public static void reportUpdatePopupClose() {
        final String behaviorName = MyApplication.getInstance().getString(R.string.app_name) + "-" + MyApplication.getInstance().getPackageName() + "-vstr" + AppInfoUtils.getVersionName() + "-v" + AppInfoUtils.getVersionCode() + "-t7-id352-s41425-mt0-14256688";
        String behavior = "点击-关闭更新APP弹窗";
        String purpose = "关闭更新APP弹窗";
        String inPage = "APP-更新弹窗";
        reportBehavior(behaviorName, behavior, purpose, inPage);
    }

    public static void reportUpdateClick() {
        final String behaviorName = MyApplication.getInstance().getString(R.string.app_name) + "-" + MyApplication.getInstance().getPackageName() + "-vstr" + AppInfoUtils.getVersionName() + "-v" + AppInfoUtils.getVersionCode() + "-t7-id352-s41425-mt0-14256688";
        String behavior = "点击-更新APP";
        String purpose = "更新APP";
        String inPage = "APP-更新弹窗";
        reportBehavior(behaviorName, behavior, purpose, inPage);
    }

    public static void reportAppOpen() {
        final String behaviorName = MyApplication.getInstance().getString(R.string.app_name) + "-" + MyApplication.getInstance().getPackageName() + "-vstr" + AppInfoUtils.getVersionName() + "-v" + AppInfoUtils.getVersionCode() + "-t7-id352-s41425-mt0-14256688";
        String behavior = "APP打开";
        String purpose = "统计APP打开数";
        String inPage = "APP-开屏页";
        reportBehavior(behaviorName, behavior, purpose, inPage);
    }

}
