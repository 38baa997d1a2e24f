/*
 * Checks that a RotationObserver, once registered, reports a change to
 * Settings.System.ACCELEROMETER_ROTATION to its listener after the main looper runs, and that
 * after unregisterObserver a further change reaches it no more.
 */
package app.rotation;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RotationObserverTest {

    @Test
    public void listenerFollowsTheRotationSettingUntilUnregistered() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> changes = new ArrayList<>();
        // The handler is on the main looper, so changes arrive only when that looper is idled
        // below.
        RotationObserver observer = new RotationObserver(new Handler(Looper.getMainLooper()), app, changes::add);
        observer.registerObserver();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.size());

        observer.unregisterObserver();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one: the change after unregisterObserver did not reach the listener.
        assertEquals(1, changes.size());
    }
}
