/*
 * Wraps the download-record endpoints of the backend. Each static method packs the caller's uid
 * and token plus its own fields into a string map and sends it with HttpClient.request to
 * ServerConfig.apiUrl joined with a fixed path. Callers that pass an HttpCallback get the raw
 * response. deleteDownloadRecord and updateStatusSilently supply their own callbacks that log the
 * outcome, and of those only deleteDownloadRecord reports back, and only on success. Both status
 * methods hit the same update endpoint and differ only in who receives the answer.
 */
package app.download;

import app.config.ServerConfig;
import app.util.HttpClient;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class DownloadApi {
    /**
     * Signals that a delete succeeded. It carries no payload and is not called on failure.
     */
    public interface CompletionCallback {
        void onComplete();
    }
    /**
     * 添加下载记录到后台
     *
     * @param uid                  用户标识
     * @param appKey               token
     * @param game_id              游戏id
     * @param package_name         包名
     * @param version_number       版本号
     * @param path                 安装包路径
     */
    public static void addDownloadRecord(String uid,
                                         String appKey,
                                         String game_id,
                                         String package_name,
                                         int version_number,
                                         String path,
                                         HttpClient.HttpCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        // The appKey argument goes out under the key "token", not "appKey".
        map.put("token", appKey);
        map.put("game_id", game_id);
        map.put("package_name", package_name);
        // Numbers travel as strings because the map holds only String values, so 3 becomes "3".
        map.put("version_number", version_number + "");
        map.put("path", path);
        HttpClient.request(ServerConfig.apiUrl + "/index/game/mobile/download/add", map, callback);
    }


    /**
     * 删除下载记录
     *
     * @param uid                  用户标识
     * @param appKey               token
     * @param id       记录id
     * @param callback           删除成功后的回调
     */
    public static void deleteDownloadRecord(String uid,
                                            String appKey,
                                            int id,
                                            CompletionCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", appKey);
        map.put("id", id + "");
        // The caller's callback is wrapped rather than passed through, so the caller sees only a
        // no-argument completion and never the JSON or the error text.
        HttpClient.request(ServerConfig.apiUrl + "/index/game/mobile/download/delete", map, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String json) {
                Logger.log("下载记录删除成功：" + json);
                // A null callback is allowed, and the success is then only logged.
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String msg) {
                // Failure is only logged and the completion callback is never called, so callers
                // cannot tell a failed delete from one still waiting for a reply.
                Logger.log("下载记录删除失败：" + msg);
            }
        });
    }


    /**
     * 获取下载列表（从后台获取status为0的下载记录）
     *
     * @param uid                   用户标识
     * @param appKey                token
     * @param callback              回调
     */
    public static void fetchDownloadList(String uid, String appKey, HttpClient.HttpCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", appKey);
        // The status filter is fixed at "0", so callers cannot ask for other statuses through this
        // method.
        map.put("status", "0");
        HttpClient.request(ServerConfig.apiUrl + "/index/game/mobile/download/list", map, callback);
    }

    /**
     * Fire-and-forget variant of updateDownloadStatus. It uses the same endpoint and fields, but
     * the outcome is only logged and nothing reaches the caller.
     */
    public static void updateStatusSilently(String uid,
                                            String appKey,
                                            int id,
                                            String status) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", appKey);
        map.put("id", id + "");
        map.put("status", status);
        HttpClient.request(ServerConfig.apiUrl + "/index/game/mobile/download/update", map, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String json) {
                Logger.log("通知后台状态变更成功：" + status);
            }

            @Override
            public void onError(String msg) {
                Logger.log("状态变更失败：" + msg);
            }
        });
    }

    /**
     * 更新下载状态
     *
     * @param uid                  用户标识
     * @param appKey               token
     * @param id id
     * @param status               下载状态
     * @param callback  回调
     */
    public static void updateDownloadStatus(String uid,
                                            String appKey,
                                            int id,
                                            String status,
                                            HttpClient.HttpCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", appKey);
        map.put("id", id + "");
        map.put("status", status);
        HttpClient.request(ServerConfig.apiUrl + "/index/game/mobile/download/update", map, callback);
    }
}
