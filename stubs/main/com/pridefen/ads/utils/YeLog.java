// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.utils.YeLog: the SDK's log.
package com.pridefen.ads.utils;

import android.util.Log;

public final class YeLog {
    private static final String TAG = "YeLog";

    private YeLog() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
