/*
 * Holds one SharedPreferences handle for the whole process. The first getInstance call fixes it
 * from that context's application context, and contexts passed on later calls are not used.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over the private "stat_sdk_prefs" file.
 */
public class StatPreferenceManager {
    private static final String SP_FILE_NAME = "stat_sdk_prefs";
    private volatile static StatPreferenceManager sInstance = null;
    private final SharedPreferences mSharedPreference;

    private StatPreferenceManager(Context context) {
        mSharedPreference = context.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static StatPreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatPreferenceManager(context);
        }
        return sInstance;
    }

    public long getLong(String key, long defValue) {
        return mSharedPreference.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply updates memory at once and writes to disk in the background, so a getLong right
        // after already sees the new value.
        mSharedPreference.edit().putLong(key, value).apply();
    }
}
