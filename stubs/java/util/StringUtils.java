// Stand-in for the ad SDK's string helpers.
package util;

import android.app.Activity;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static void runOnUiThread(Runnable runnable, Activity activity) {
        activity.runOnUiThread(runnable);
    }
}
