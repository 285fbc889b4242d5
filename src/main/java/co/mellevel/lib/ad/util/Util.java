/*
 * Collects static helpers shared by the ad code: package lookups, stat events, metadata, country
 * code, and store launching. The statAd overloads build one parameter map and send it as a single
 * StatAgent event whose name is tag plus stat. The reportAd*Stat pair uses the "sdk_pres"
 * preferences to send each unique-user event at most once per calendar day. The store helpers
 * swallow every launch failure, so callers get no error when no activity can open the link.
 */
package co.mellevel.lib.ad.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("deprecation,unused")
public class Util {

    private static final String PREF_KEY_AD_LOAD = "pref_key_ad_load";
    private static final String PREF_KEY_AD_LOADED = "pref_key_ad_loaded";

    /**
     * Every preference read and write in this class goes through this one private file, including
     * the daily stat timestamps.
     */
    public static SharedPreferences getPres(Context context) {
        return context.getSharedPreferences("sdk_pres", Context.MODE_PRIVATE);
    }

    /**
     * getApplicationInfo throws when the package is missing; that, like any other failure, is
     * caught and reported as not installed.
     */
    public static boolean isAppInstalled(Context ctx, String applicationName) {
        boolean app_installed = false;
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm.getApplicationInfo(applicationName, 0) != null) {
                app_installed = true;
            }
        } catch (Throwable ignored) {
        }
        return app_installed;
    }

    public static boolean isFacebookInstalled(Context ctx) {
        return isAppInstalled(ctx, "com.facebook.katana") ||
                isAppInstalled(ctx, "com.facebook.orca");
    }

    public static void statAd(Context ctx, String tag, String stat, String from) {
        // -1 is the sentinel for no error code, so these overloads add no errorCode parameter.
        statAd(ctx, tag, stat, from, -1, null);
    }

    public static void statAd(Context ctx, String tag, String stat, String from, Map<String, String> parameters) {
        statAd(ctx, tag, stat, from, -1, parameters);
    }

    public static void statAd(Context ctx, String tag, String stat, String from, int errorCode) {
        statAd(ctx, tag, stat, from, errorCode, null);
    }

    private static void statAd(Context ctx, String tag, String stat, String from,
                               int errorCode, Map<String, String> parameters) {
        // Every event carries adPlatform and isNewUser; errorCode is added only when a real code
        // was given.
        Map<String, String> params = new HashMap<>();
        params.put("adPlatform", from);
        params.put("isNewUser", AdConfigManager.newOrOldUser);

        if (-1 != errorCode) {
            // The code is joined with the platform, so error 3 from "admob" is sent as "3:admob".
            params.put("errorCode", errorCode + ":" + from);
        }

        if (parameters != null && !parameters.isEmpty()) {
            // Added last, so caller entries with the same key replace adPlatform, isNewUser or
            // errorCode.
            params.putAll(parameters);
        }

        StatAgent.onEvent(ctx, tag + stat, params);
    }

    /**
     * Unlike the other overloads, this one sends only the no_ad_msg parameter, built as message
     * plus "_" plus platform, with no adPlatform or isNewUser.
     */
    public static void statAd(Context ctx, String tag, String stat, String from, String no_ad_msg) {
        Map<String, String> params = new HashMap<>();
        params.put("no_ad_msg", no_ad_msg + "_" + from);
        StatAgent.onEvent(ctx, tag + stat, params);
    }

    public static String getMetaData(Context context, String key) {
        String meta_str;
        try {
            // String.valueOf turns an absent key into the text "null"; a missing metaData bundle
            // throws instead and yields "".
            meta_str = String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .get(key));
        } catch (Throwable error) {
            error.printStackTrace();
            meta_str = "";
        }
        return meta_str;
    }

    /**
     * Returns the two-letter network country in upper case, or "??" when there is no context or
     * the value is not two characters long.
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }
        final String unknown = "??";
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony.getNetworkCountryIso();
        return country != null && country.length() == 2 ? country.toUpperCase(Locale.US) : unknown;
    }

    private static boolean isGooglePlayInstalled(Context ctx) {
        return isAppInstalled(ctx, "com.android.vending");
    }

    public static void reportAdLoadStat(Context context) {
        SharedPreferences sPreferences = Util.getPres(context);
        // The default 0 falls on a day long past, so the very first call always reports; later
        // calls report again only after the stored time's day is no longer today.
        if (!DateUtils.isToday(sPreferences.getLong(PREF_KEY_AD_LOAD, 0L))) {
            // The timestamp is saved before the event is sent, so a second call on the same day is
            // skipped even if sending fails.
            sPreferences.edit().putLong(PREF_KEY_AD_LOAD, System.currentTimeMillis()).apply();
            Map<String, String> params = new HashMap<>();
            params.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk101_ad_load_unique_user", params);
        }
    }

    public static void reportAdLoadedStat(Context context) {
        SharedPreferences sPreferences = Util.getPres(context);
        // Same once-per-day rule as reportAdLoadStat, but with its own preference key, so load and
        // loaded are counted independently.
        if (!DateUtils.isToday(sPreferences.getLong(PREF_KEY_AD_LOADED, 0L))) {
            sPreferences.edit().putLong(PREF_KEY_AD_LOADED, System.currentTimeMillis()).apply();
            Map<String, String> params = new HashMap<>();
            params.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk101_ad_loaded_unique_user", params);
        }
    }

    public static void viewTrackedApp(Context context, String trackingUrl) {
        if (context == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trackingUrl));
            // When the store app is present, the URL is pinned to it; otherwise any app that can
            // view the URL may handle it.
            if (Util.isGooglePlayInstalled(context)) {
                intent.setPackage("com.android.vending");
            }
            // Needed because the context may not be an activity, and starting an activity from a
            // non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public static void viewApp(Context context, String applicationID) {
        if (context == null) return;
        try {
            // Tries the market: scheme first; if no app handles it, the web details page is opened
            // instead.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationID));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationID));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    public static String getVersionName(Context context) {
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null in the package info, so null is returned as is; "1.0" only
            // covers a failed lookup.
            versionName = packageInfo.versionName;
        } catch (Exception ignored) {
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The deprecated int versionCode is read, which the class-level SuppressWarnings
            // covers; 0 means the lookup failed.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }
}
