/*
 * Static helpers for the feedback screens that read app and device facts through PackageManager,
 * Build, Locale and TelephonyManager. The report builder and the mail text share getVersionName,
 * and every meta-data lookup goes through getMetaDataBundle. As a result, a failing PackageManager
 * call gives empty or default values instead of throwing.
 */
package co.mellevel.lib.fb.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Locale;

public class Util {

    /**
     * Device and app facts that head every feedback report.
     */
    public static JSONObject getPhoneInfo(Context context) {
        JSONObject json = new JSONObject();
        // A failing put is only logged; keys put before it stay in the returned object.
        try {
            json.put("package", context.getPackageName());
            json.put("app_version", getVersionName(context));
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("sdk_int", Build.VERSION.SDK_INT);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("lang", Locale.getDefault().toString());
            // Falls back to the locale's country when the network reports none.
            json.put("country", getNetworkCountry(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The int meta-data "app_type"; 0 when absent.
     */
    public static int getAppType(Context context) {
        Bundle metaData = getMetaDataBundle(context);
        // A missing bundle, a missing key or a non-int value all give 0.
        return metaData == null ? 0 : metaData.getInt("app_type", 0);
    }

    /**
     * The facts appended to a feedback mail; the user line only when a user id is known.
     */
    public static String getMailSuffix(Context context, int userId) {
        String suffix = "App: " + context.getPackageName() + " " + getVersionName(context)
                + "\nDevice: " + Build.BRAND + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
        // 0 means no known user; for example, userId 42 adds the line "User: 42".
        if (userId != 0) {
            suffix += "\nUser: " + userId;
        }
        return suffix;
    }

    /**
     * The meta-data value as a String, or null when the key is absent.
     */
    public static String getMetaData(Context context, String key) {
        Bundle metaData = getMetaDataBundle(context);
        Object value = metaData == null ? null : metaData.get(key);
        // Any stored type is turned into text, so an int meta-data value 3 comes back as "3"; only
        // an absent key or bundle gives null.
        return value == null ? null : String.valueOf(value);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token to pass, so the call is skipped.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Base64 of the SHA-1 of the first signing certificate; "-" when it cannot be read.
     */
    public static String getAppSignature(Context context) {
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are tried in order and the first non-empty digest is returned; a null
            // signatures array throws here and ends in "-".
            for (Signature signature : packageInfo.signatures) {
                // A fresh digest is made per signature, so no bytes of an earlier signature mix
                // in.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT ends the text with a line break, which the trim below removes.
                String sign = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(sign)) {
                    return sign.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getNetworkCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        // The network ISO code is upper-cased, so "de" becomes "DE"; with no telephony service or
        // an empty code, the default locale's country is used.
        return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country.toUpperCase(Locale.US);
    }

    private static Bundle getMetaDataBundle(Context context) {
        try {
            // metaData is null when the manifest declares none, which is why both callers check
            // for null.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
