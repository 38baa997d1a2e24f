/*
 * Checks the overlay op through AppOpsManager.checkOp, which it finds by reflection, and opens the
 * app's details page in Settings so the user can change it. Every Vendor helper sends both of its
 * calls here.
 */
package app.floatview;

import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Overlay permission through AppOps, and the app's settings page to grant it.
 */
public class MiuiOverlayHelper {

    /**
     * AppOpsManager.OP_SYSTEM_ALERT_WINDOW, which the SDK keeps hidden.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean checkPermission(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            // Outside an incoming binder call, Binder.getCallingUid is this process's own uid, so
            // the op is checked for this app.
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    public static void requestPermission(Fragment fragment) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + fragment.getActivity().getPackageName()));
        // The result returns to the fragment's onActivityResult under
        // OverlayPermission.REQUEST_CODE.
        fragment.startActivityForResult(intent, OverlayPermission.REQUEST_CODE);
    }
}
