/*
 * Device, package and locale helpers for the VIP module. getVipAction builds the action the order
 * receiver listens for, and isHideTryFree combines an online config with the network country from
 * getCountryCode. The rest read the foreground app, manifest metadata, version name and root
 * state, returning a fallback value on the expected failures instead of throwing.
 */
package co.mellevel.lib.vip.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.GsonUtil;
import co.mellevel.lib.vip.module.VipGuideModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class VipUtil {

    /**
     * Converts dp to pixels at the display density and truncates, e.g. 3 dp at density 1.5 gives
     * 4.5 and returns 4.
     */
    public static int getPixel(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static String getCurrentApp(Context context) {
        String currentApp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            currentApp = getCurrentAppNew(context);
        } else {
            currentApp = getCurrentAppOld(context);
        }
        return currentApp;
    }

    /**
     * Returns "" when the processState field cannot be found by reflection but null when no
     * process qualifies, so callers see two different empty results.
     */
    private static String getCurrentAppNew(Context context) {
        Field processState = null;
        try {
            processState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (processState == null) {
            return "";
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        ActivityManager.RunningAppProcessInfo currentProcess = null;
        if (processes != null && processes.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only foreground processes with reason code 0 are considered; of those, the first
                // whose processState reads exactly 2 is taken, and unreadable ones are skipped.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importanceReasonCode == 0) {
                    Integer procState = null;
                    try {
                        procState = processState.getInt(process);
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (procState == null) {
                        continue;
                    }
                    if (procState == 2) {
                        currentProcess = process;
                        break;
                    }
                }
            }
        }

        String currentApp = null;
        if (currentProcess != null && currentProcess.pkgList.length > 0) {
            currentApp = currentProcess.pkgList[0];
        }
        return currentApp;
    }

    @SuppressWarnings("deprecation")
    private static String getCurrentAppOld(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for a single task, the top one; yields its top activity's package, or null when the
        // list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() != 0) {
            return tasks.get(0).topActivity.getPackageName();
        } else {
            return null;
        }
    }

    /**
     * Returns "" when the application info or its metadata cannot be read, since any Throwable is
     * caught; a key absent from an existing bundle yields the string "null" through
     * String.valueOf.
     */
    public static String getMetaData(Context context, String key) {
        String metaData = "";
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            metaData = String.valueOf(bundle.get(key));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return metaData;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static String getVersionName(Context context, String pkgName) {
        // Falls back to "1.0" only when the package is not installed; an installed package's
        // versionName is returned as is, even if null.
        String ver = "1.0";
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return ver;
    }

    /**
     * Reports root when either su path exists and its ls listing shows an owner execute or setuid
     * bit.
     */
    public static boolean isRoot() {
        return (new File("/system/bin/su").exists() && isExecutable("/system/bin/su"))
                || (new File("/system/xbin/su").exists() && isExecutable("/system/xbin/su"));
    }

    private static boolean isExecutable(String filePath) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            // get the output line
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            // Index 3 is the owner execute slot of the permission string, e.g. "-rwsr-xr-x" gives
            // 's' and counts, "-rw-r--r--" gives '-' and does not; a missing or short line yields
            // false.
            return !(str == null || str.length() < 4) && (str.charAt(3) == 's' || str.charAt(3) == 'x');
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Returns the network country ISO as the telephony service gives it, or "" for a null context
     * or null result; unlike getCountryCode it neither upper-cases nor checks length.
     */
    public static String getCountry(Context context) {
        String country;
        if (context == null) {
            country = "";
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getNetworkCountryIso();
            if (country == null) {
                country = "";
            }
        }
        return country;
    }

    public static String getCountryCode(Context context) {
        // "??" covers a null context or a code that is not two letters, and can never equal a real
        // two-letter code in containCountry.
        String code = "??";
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm.getNetworkCountryIso();
            if (iso != null && iso.length() == 2) {
                // Locale.US keeps upper-casing stable whatever the device locale, so "pk" becomes
                // "PK" to match the configured lists.
                code = iso.toUpperCase(Locale.US);
            }
        }
        return code;
    }

    public static String getVipAction(Context context, String action) {
        return context.getPackageName() + ".vipsdk." + action;
    }

    /**
     * With no model from the config a fixed country list decides; with show false try-free is
     * never hidden; otherwise it is hidden when the country code appears in mask_countries.
     */
    public static boolean isHideTryFree(Context context) {
        String json = FirebaseConfigManager.getOnlineConfig(VipConstant.CONFIG_VIP_HIDE_TRY_FREE);
        VipGuideModel vip = GsonUtil.gson2Bean(json, VipGuideModel.class);
        if (vip == null) {
            return containCountry(context, "ID", "PK", "PH", "VN", "MY");
        }

        if (!vip.isShow()) {
            return false;
        }

        String shields = vip.getShieldCountries();
        // Split on bare commas with no trimming, so "PK, PH" matches PK but not PH, whose entry is
        // " PH".
        return containCountry(context, shields.split(","));
    }

    /**
     * Exact, case-sensitive match against the upper-cased code; stops at the first hit and returns
     * false for an empty list.
     */
    private static boolean containCountry(Context context, String... countryArr) {
        String curCode = getCountryCode(context);
        boolean isContain = false;

        for (String code : countryArr) {
            if (code.equals(curCode)) {
                isContain = true;
                break;
            }
        }

        return isContain;
    }

}
