/*
 * Screen checks: tablet size from the activity's configuration, and density and width from the
 * system's display metrics.
 */
package app.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

public class ScreenUtils {

    /**
     * A large or extra-large screen layout counts as a tablet.
     */
    public static boolean isTablet(Activity activity) {
        return (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A float, so that dpToPx(n) / getScreenWidth() is the share of the screen.
     */
    public static float dpToPx(int dp) {
        // No rounding is applied, so 10 dp at density 2.75 is 27.5.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        // The width in pixels for the current orientation, taken from the system resources'
        // display metrics.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
