// Stand-in for the ad SDK's logger (logging.AdLogger; AdActivity named it log.AdLogger): logs
// through android.util.Log under the tag "AdSdk".
package logging;

import android.util.Log;

public class AdLogger {

    public static final String TAG = "AdSdk";

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
