/*
 * Calls DownloadApi, ClickReporter and BehaviorTracker against backend.ApiServer, and switches
 * ServerConfig between server types. HttpClient answers arrive on another thread, so Answer and
 * report poll with waitFor until a result or a matching report exists. The record test walks one
 * record through add, list, status change and delete in that order, each step relying on the
 * server state the step before left behind. ServerConfig's fields are static, so the tests that
 * change them see each other's values.
 */
package app.download;

import android.os.Build;

import com.huimee.dabaoapp.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestSupport;
import app.config.ServerConfig;
import app.stats.BehaviorTracker;
import app.stats.ClickReporter;
import app.util.HttpClient;
import app.util.PrefsStore;
import backend.ApiServer;

import java.util.Map;

import static app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DownloadApi, ClickReporter and BehaviorTracker against the backend stand-in, and ServerConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /** Collects one answer of HttpClient. */
    private static class Answer implements HttpClient.HttpCallback {
        String data;
        String error;

        @Override
        public void onSuccess(String data) {
            this.data = data;
        }

        @Override
        public void onError(String msg) {
            this.error = msg;
        }

        /**
         * Returns once either field is set; it does not say which, so callers read data or error
         * themselves.
         */
        Answer await() throws Exception {
            waitFor(() -> data != null || error != null);
            return this;
        }
    }

    /**
     * Fetches the uid's records with token "t" and returns the data array of the JSON answer; an
     * error answer leaves data null, so parsing it fails.
     */
    private static JSONArray list(String uid) throws Exception {
        Answer answer = new Answer();
        DownloadApi.fetchDownloadList(uid, "t", answer);
        return new JSONObject(answer.await().data).getJSONArray("data");
    }

    @Test
    public void recordsAreAddedListedUpdatedAndDeleted() throws Exception {
        Answer added = new Answer();
        // The call passes uid, token, game id, package, an int and the apk address; the answer's
        // data.id is the key for the later update and delete calls.
        DownloadApi.addDownloadRecord("40001", "t", "102", "com.example.farm", 3, "http://api.games.example/apk/farm.apk", added);
        int id = new JSONObject(added.await().data).getJSONObject("data").getInt("id");
        JSONObject record = list("40001").getJSONObject(0);
        assertEquals(id, record.getInt("id"));
        // Neither subject nor size is passed in the add call, so both come from what the server
        // holds for the game.
        assertEquals("方块农场.apk", record.getString("subject"));
        assertEquals("com.example.farm", record.getString("package_name"));
        assertEquals(262144, record.getLong("size"));

        // the list holds status 0 only, so an updated record leaves it
        Answer updated = new Answer();
        DownloadApi.updateDownloadStatus("40001", "t", id, "1", updated);
        assertNull(updated.await().error);
        assertEquals(0, list("40001").length());
        // updateStatusSilently takes no callback, so the test polls the list until the record
        // appears again.
        DownloadApi.updateStatusSilently("40001", "t", id, "0");
        waitFor(() -> list("40001").length() == 1);

        // the delete callback runs on success only
        final int[] completions = {0};
        // The counter lives in a one-element array because the lambda can only capture an
        // effectively final variable.
        DownloadApi.deleteDownloadRecord("40001", "t", id, () -> completions[0]++);
        waitFor(() -> completions[0] == 1);
        assertEquals(0, list("40001").length());
        DownloadApi.deleteDownloadRecord("40001", "t", id, () -> completions[0]++);
        // Awaiting a request sent after the second delete gives that delete time to be answered;
        // the count staying at 1 shows that the delete of a record already gone ran no callback.
        Answer probe = new Answer();
        DownloadApi.fetchDownloadList("40001", "t", probe);
        probe.await();
        assertEquals(1, completions[0]);
    }

    @Test
    public void unreachableHostAnswersOnError() throws Exception {
        String apiUrl = ServerConfig.apiUrl;
        // Port 1 on the loopback address normally refuses connections, so the request fails and
        // onError gets a message.
        ServerConfig.apiUrl = "http://127.0.0.1:1";
        try {
            Answer answer = new Answer();
            DownloadApi.fetchDownloadList("40002", "t", answer);
            assertTrue(answer.await().error != null);
            assertNull(answer.data);
        } finally {
            // apiUrl is static, so it is restored even when an assert fails.
            ServerConfig.apiUrl = apiUrl;
        }
    }

    /**
     * Waits until the server holds a report whose _path equals path and whose key field equals
     * value, and returns the last such report; the list's monitor is held while scanning.
     */
    private static Map<String, String> report(ApiServer server, String path, String key, String value) throws Exception {
        final Map<String, String>[] found = new Map[1];
        waitFor(() -> {
            synchronized (server.reports) {
                for (Map<String, String> report : server.reports) {
                    if (path.equals(report.get("_path")) && value.equals(report.get(key))) {
                        found[0] = report;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void clickAndBehaviourReportsArriveWithTheirFields() throws Exception {
        ApiServer server = TestSupport.backend();
        // commit writes synchronously, so the uid and oaid are stored before the click report
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefsStore.NAME, 0).edit()
                .putString("SP_KEY_UID", "40003").putString("SP_KEY_OAID", "oaid-1").commit();
        ClickReporter.reportClick(ClickReporter.clickCode113, "777");
        Map<String, String> click = report(server, "/collect/mobilegames/click", "gameid", "777");
        assertEquals("113", click.get("clickType"));
        assertEquals("40003", click.get("uid"));
        assertEquals("oaid-1", click.get("deviceOaid"));
        assertEquals("", click.get("deviceImei"));
        assertEquals(Build.MODEL, click.get("deviceModel"));
        assertEquals("1", click.get("deviceVersion"));
        assertEquals("1.0", click.get("deviceIdentifying"));

        // purpose joins the first two arguments with a dash, so these two give "更新-方块农场", the
        // value the wait matches on.
        BehaviorTracker.reportDownload("更新", "方块农场", "u", "page", true);
        Map<String, String> behavior = report(server, "/index/behaviorclick/count", "purpose", "更新-方块农场");
        assertEquals("提示下载", behavior.get("behavior"));
        assertEquals("手游下载", behavior.get("inpage"));
        assertEquals("APP", behavior.get("device"));
        assertEquals(MyApplication.getInstance().getString(com.huimee.jytx.R.string.app_name)
                + "-com.huimee.jytx-vstr1.0-v1-t7-id352-s41425-mt0-14256688", behavior.get("behaviorname"));
        // the app's start reported its opening
        report(server, "/index/behaviorclick/count", "behavior", "APP打开");
    }

    @Test
    public void serverTypesSelectHostAndPages() {
        ServerConfig.selectServer(1);
        // Type 1 fills four pages, while types 7 and 2 leave the list empty.
        assertEquals(4, ServerConfig.pageUrls.size());
        ServerConfig.selectServer(7);
        assertEquals("https://fasth5.games.example", ServerConfig.webUrl);
        assertTrue(ServerConfig.pageUrls.isEmpty());
        ServerConfig.selectServer(2);
        assertTrue(ServerConfig.pageUrls.isEmpty());
        for (int type : new int[]{3, 5, 6, 9, 10, 11, 12, 13, 14}) {
            ServerConfig.selectServer(type);
            assertEquals(5, ServerConfig.pageUrls.size());
        }
        String suffix = MyApplication.appSuffix;
        String webUrl = ServerConfig.webUrl;
        // Type 4 changes neither appSuffix nor webUrl, which still hold what type 14, the loop's
        // last, set, yet it clears the page list.
        ServerConfig.selectServer(4);
        assertEquals(suffix, MyApplication.appSuffix);
        assertEquals(webUrl, ServerConfig.webUrl);
        assertTrue(ServerConfig.pageUrls.isEmpty());

        ServerConfig.selectServer(3);
        // Under type 3 an address on the category path with a query after it counts as a listed
        // page, while an unlisted path does not.
        assertTrue(ServerConfig.isUrlInPageList("https://www.games.example/category/5?x=1"));
        assertFalse(ServerConfig.isUrlInPageList("https://www.games.example/other"));
    }
}
