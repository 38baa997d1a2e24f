/*
 * Checks how SdkUpdateDao turns provider rows into SDKUpdateBean fields, looks up version codes by
 * package and refreshes update statuses. Each test starts from two rows inserted through
 * TestSupport.insertUpdate into the plus provider, com.example.one and com.example.two. The beans
 * come back in insertion order, and the soyou and welfare providers are not installed here.
 */
package app.db;

import android.app.Application;

import com.huimee.dabaoapp.bean.SDKUpdateBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestSupport;
import app.config.AppConstants;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SDK-update rows that a game's SDK puts into the app's provider, read and updated by SdkUpdateDao.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkUpdateDaoTest {

    private Application app;

    @Before
    public void insertRows() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.insertUpdate(app, "一号.apk", "com.example.one", "55", "动作,射击");
        TestSupport.insertUpdate(app, "二号.apk", "com.example.two", "56", "");
    }

    @Test
    public void queryUpdatesTurnsRowsIntoBeans() {
        List<SDKUpdateBean> beans = SdkUpdateDao.queryUpdates(app, AppConstants.sdkUpdateUriPlus);
        assertEquals(2, beans.size());
        SDKUpdateBean bean = beans.get(0);
        assertEquals("一号.apk", bean.getSubject());
        assertEquals("//img.example/55.png", bean.getGame_mobile_icon());
        // The path comes from insertUpdate's rule: com.example.one gives one.apk.
        assertEquals("http://api.games.example/apk/one.apk", bean.getPath());
        assertEquals(4, bean.getSdkVersionCode());
        assertEquals(6, bean.getSdkMaxVersionCode());
        // Game id and version codes are stored as strings in the row and come back as ints.
        assertEquals(55, bean.getGame_id());
        assertEquals("动作,射击", bean.getCustom_tag());
        // Both tag getters give the row's app_tag.
        assertEquals("动作,射击", bean.getTag());
        // another app's provider that is not installed gives the empty list
        assertTrue(SdkUpdateDao.queryUpdates(app, AppConstants.sdkUpdateUriSoyou).isEmpty());
    }

    @Test
    public void queryVersionCodesByPackage() {
        // The pair is {version_code, max_version_code}; an unknown package or a provider that is
        // not installed gives null.
        assertArrayEquals(new int[]{4, 6}, SdkUpdateDao.queryVersionCodes(app, AppConstants.sdkUpdateUriPlus, "com.example.two"));
        assertNull(SdkUpdateDao.queryVersionCodes(app, AppConstants.sdkUpdateUriPlus, "com.example.none"));
        assertNull(SdkUpdateDao.queryVersionCodes(app, AppConstants.sdkUpdateUriWelfare, "com.example.two"));
    }

    @Test
    public void refreshAllStatusesUpdatesHereAndGoesOnPastAbsentProviders() {
        // Writes status 3 for com.example.two only: the first row keeps the 0 that insertUpdate
        // set, and the providers that are not installed don't stop the call.
        SdkUpdateDao.refreshAllStatuses(app, "com.example.two", 3);
        List<SDKUpdateBean> beans = SdkUpdateDao.queryUpdates(app, AppConstants.sdkUpdateUriPlus);
        assertEquals(0, beans.get(0).getUpdateStatus());
        assertEquals(3, beans.get(1).getUpdateStatus());
    }
}
