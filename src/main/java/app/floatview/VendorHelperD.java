/*
 * Both methods delegate to MiuiOverlayHelper, so vendor D's check and request are identical to
 * that helper's.
 */
package app.floatview;

import android.app.Fragment;
import android.content.Context;

/**
 * Vendor D's overlay permission: AppOps, and the app's settings page to grant it.
 */
public class VendorHelperD {

    public static boolean checkPermission(Context context) {
        return MiuiOverlayHelper.checkPermission(context);
    }

    public static void requestPermission(Fragment fragment) {
        MiuiOverlayHelper.requestPermission(fragment);
    }
}
