/*
 * Picks the web host and app suffix for a numeric server type, then rebuilds the list of page URLs
 * under that host. selectServer must run before isUrlInPageList gives useful answers, because
 * pageUrls starts empty and is filled only by buildPageUrls. webUrl, pageUrls and
 * MyApplication.appSuffix are static and shared with the rest of the app, so each selectServer
 * call overwrites them for every caller.
 */
package app.config;

import com.huimee.dabaoapp.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {

    public static String webUrl;
    /**
     * Filled only by buildPageUrls. Its entries are full URLs that isUrlInPageList compares by
     * substring.
     */
    public static List<String> pageUrls = new ArrayList<>();
    public static String apiUrl = "http://api.games.example";

    /**
     * The list is cleared first, so a type outside 1, 3, 5, 6 and 9 to 14 leaves it empty. Type 1
     * yields four .html pages; the other listed types yield five entries, three of them without an
     * extension. Each entry is webUrl plus a path, so webUrl must be set before this runs.
     */
    public static void buildPageUrls(int type) {
        pageUrls.clear();
        if (type == 1) {
            String indexUrl = webUrl + "/index.html";
            String gameListUrl = webUrl + "/gamelist.html";
            String integralUrl = webUrl + "/integral.html";
            String userUrl = webUrl + "/user.html";
            pageUrls.add(indexUrl);
            pageUrls.add(gameListUrl);
            pageUrls.add(integralUrl);
            pageUrls.add(userUrl);
        } else if (type == 3 || type == 5 || type == 6 || type == 9 || type == 10 || type == 11 || type == 12 || type == 13 || type == 14) {
            String indexUrl = webUrl + "/index.html";
            String categoryUrl = webUrl + "/category";
            String mygamesUrl = webUrl + "/mygames";
            String integralUrl = webUrl + "/integral";
            String userUrl = webUrl + "/user.html";
            pageUrls.add(indexUrl);
            pageUrls.add(categoryUrl);
            pageUrls.add(mygamesUrl);
            pageUrls.add(integralUrl);
            pageUrls.add(userUrl);
        }
    }

    /**
     * A type matching no branch leaves appSuffix and webUrl unchanged, but still clears the page
     * list. Types 2 and 7 set a host, yet buildPageUrls adds no pages for them.
     */
    public static void selectServer(int serverType) {
        if (serverType == 1) {
            MyApplication.appSuffix = "_android_app_v1.7_syjplus_newsyj5.0";
            webUrl = "https://www.games.example";
        } else if (serverType == 3) {
            MyApplication.appSuffix = "_android_app_v1.7_syjplus_newsyj5.0";
            webUrl = "https://www.games.example";
        } else if (serverType == 2) {
            MyApplication.appSuffix = "_android_app_v1.7_dabaoapp_newsyj5.0";
            webUrl = "https://www.games.example";
        } else if (serverType == 7) {
            MyApplication.appSuffix = "_android_app_v1.7_dabaoapp_visitor_speed_tg";
            webUrl = "https://fasth5.games.example";
        } else if (serverType == 5) {
            MyApplication.appSuffix = "_android_app_v1.7_syjplus_speedChanneluid";
            webUrl = "http://fast.games.example";
        } else if (serverType == 6) {
            MyApplication.appSuffix = "_android_app_visitor_speed_tg";
            webUrl = "https://fasth5.games.example";
        } else if (serverType == 9) {
            MyApplication.appSuffix = "_android_app_v1.7_syjplus_speedChanneluid1";
            webUrl = "http://fast.games.example";
        } else if (serverType == 10) {
            MyApplication.appSuffix = "_android_app_visitor_speed_tg1";
            webUrl = "https://fasth5.games.example";
        } else if (serverType == 11) {
            MyApplication.appSuffix = "_android_app_v1.7_syjplus_speedChanneluid2";
            webUrl = "http://fast.games.example";
        } else if (serverType == 12) {
            MyApplication.appSuffix = "_android_app_visitor_speed_tg2";
            webUrl = "https://fasth5.games.example";
        } else if (serverType == 13) {
            MyApplication.appSuffix = "_android_app_v1.7_syjplus_speedChanneluid3";
            webUrl = "http://fast.games.example";
        } else if (serverType == 14) {
            MyApplication.appSuffix = "_android_app_visitor_speed_tg3";
            webUrl = "https://fasth5.games.example";
        }
        // The server type is passed on as the page layout type, so the two numbering schemes must
        // stay aligned.
        buildPageUrls(serverType);
    }


    public static boolean isUrlInPageList(String url) {
        for (int i = 0; i < pageUrls.size(); i++) {
            if (url.contains(pageUrls.get(i))) {
                return true;
            }
        }
        return false;
    }

}
