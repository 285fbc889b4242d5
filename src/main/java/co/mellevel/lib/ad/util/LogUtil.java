/*
 * Wraps android.util.Log so that each message is dropped unless debug output has been turned on
 * through enableDebug, and prefixes every tag with "adsdk_".
 */
package co.mellevel.lib.ad.util;

import android.util.Log;

public class LogUtil {

    public static final String TAG = "adsdk_";
    /**
     * Starts false, so nothing is logged until enableDebug(true) is called; as a plain static it
     * is shared by every caller in the process.
     */
    private static boolean isDebug = false;

    public static boolean isDebug() {
        return isDebug;
    }

    public static void enableDebug(boolean flag) {
        isDebug = flag;
    }

    public static void d(String tag, String message) {
        if (isDebug) {
            // The tag is concatenated, so a tag of "ads" is logged as "adsdk_ads".
            Log.d(TAG + tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (isDebug) {
            Log.e(TAG + tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (isDebug) {
            Log.i(TAG + tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (isDebug) {
            Log.v(TAG + tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (isDebug) {
            Log.w(TAG + tag, message);
        }
    }
}
