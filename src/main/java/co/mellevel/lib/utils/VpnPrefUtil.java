package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values of the "vpn_prefs" file, the same file as VpnUtils.getPrefs.
 */
public class VpnPrefUtil {
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static void applyInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void applyLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }
}
