/*
 * Both methods delegate to MiuiOverlayHelper, so vendor B's check and request behave exactly like
 * that helper's.
 */
package app.floatview;

import android.app.Fragment;
import android.content.Context;

/**
 * Vendor B's overlay permission: AppOps, and the app's settings page to grant it.
 */
public class VendorHelperB {

    public static boolean checkPermission(Context context) {
        return MiuiOverlayHelper.checkPermission(context);
    }

    public static void requestPermission(Fragment fragment) {
        MiuiOverlayHelper.requestPermission(fragment);
    }
}
