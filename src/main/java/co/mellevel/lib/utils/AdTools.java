/*
 * Keeps one process-wide instance, created on the first getInstance call, whose block-mode flag
 * enableBlockMode overwrites.
 */
package co.mellevel.lib.utils;

import android.content.Context;

/**
 * Holds the ad block-mode switch that VpnAgent turns on for users who are not VIP.
 */
public class AdTools {
    private static AdTools sInstance;
    private boolean blockMode;

    public static synchronized AdTools getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdTools();
        }
        return sInstance;
    }

    public void enableBlockMode(boolean enable) {
        blockMode = enable;
    }
}
