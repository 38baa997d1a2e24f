/*
 * Two unrelated helpers: converting dp to whole pixels, and checking whether a package is
 * installed.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallUtils {

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package throws, and that is how absence is detected.
            return false;
        }
    }
}
