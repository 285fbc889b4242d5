/*
 * Reads two device facts for statistics: the installed versionCode from the package manager and
 * the SIM country from the telephony service. Each falls back to a fixed value instead of
 * throwing.
 */
package co.mellevel.lib.stat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class StatCommonUtil {

    /**
     * The app's versionCode, or 0 if the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The SIM's ISO country code in upper case (for example "US"), or "" when there is no SIM.
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        // Locale.US keeps the upper-casing independent of the device language, so "it" becomes
        // "IT" even on a Turkish-language device.
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }
}
