/*
 * Wraps one private SharedPreferences file for the ad SDK behind a singleton with typed getters
 * and setters. The SharedPreferences and its single Editor are static fields set by the first
 * getInstance call. Each put commits synchronously, so it blocks until the write finishes. A
 * getter or putter throws IllegalArgumentException if those statics are null, instead of returning
 * the default.
 */
package co.mellevel.lib.ad.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPreferenceManager {
    private static String SP_FILE_NAME = "ad_sdk_prefs";

    /**
     * The key under which AdConfigManager stores the first launch time in milliseconds; it is
     * public and not final.
     */
    public static String PREF_FIRST_LAUNCH_TIME = "adsdk_first_launch_time";


    private volatile static AdPreferenceManager sInstance = null;
    private static SharedPreferences sSharedPreference = null;
    private static SharedPreferences.Editor sEditor = null;

    private AdPreferenceManager(Context context) {
        sSharedPreference = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
        sEditor = sSharedPreference.edit();
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    public static AdPreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdPreferenceManager(context);
        }
        return sInstance;
    }

    /**
     * Returns the commit result; the other putters discard it.
     */
    public boolean putString(String key, String value) {
        if (sEditor != null) {
            return sEditor.putString(key, value).commit();
        }
        throw new IllegalArgumentException("sEditor is null!");
    }

    public String getString(String key, String defValue) {
        if (sSharedPreference != null) {
            return sSharedPreference.getString(key, defValue);
        }
        throw new IllegalArgumentException("isSharedPreference is null!");
    }

    public void putLong(String key, long value) {
        if (sEditor != null) {
            sEditor.putLong(key, value).commit();
            return;
        }
        throw new IllegalArgumentException("sEditor is null!");
    }

    /**
     * The default is an int, widened to long; AdConfigManager passes 0, which stands for "no
     * launch time stored".
     */
    public long getLong(String key, int defValue) {
        if (sSharedPreference != null) {
            return sSharedPreference.getLong(key, defValue);
        }
        throw new IllegalArgumentException("sEditor is null!");
    }

    public int getInt(String key, int defValue) {
        if (sSharedPreference != null) {
            return sSharedPreference.getInt(key, defValue);
        }
        throw new IllegalArgumentException("sEditor is null!");
    }

    public void putInt(String key, int value) {
        if (sEditor != null) {
            sEditor.putInt(key, value).commit();
            return;
        }
        throw new IllegalArgumentException("sEditor is null!");
    }

    public boolean getBoolean(String key, boolean defValue) {
        if (sSharedPreference != null) {
            return sSharedPreference.getBoolean(key, defValue);
        }
        throw new IllegalArgumentException("sEditor is null!");
    }

    public void putBoolean(String key, boolean value) {
        if (sEditor != null) {
            sEditor.putBoolean(key, value).commit();
            return;
        }
        throw new IllegalArgumentException("sEditor is null!");
    }
}
