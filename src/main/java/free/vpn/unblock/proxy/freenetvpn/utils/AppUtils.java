/*
 * Static helpers with no shared state of their own. They read package data, network country and
 * connectivity, and convert dp to pixels. They load asset and flag images, build store and
 * Facebook intents, find a process name and send connect failure stats. pickNextNode picks the
 * next VPN node: VpnNodeHolder.useRecommended chooses between the recommended list and the user's
 * stored country, area and VIP choice.
 */
package free.vpn.unblock.proxy.freenetvpn.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    private static final char[] emptyChars = {};

    public static String getMetaData(Context context, String name) {
        String val = "";
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An absent key keeps the empty default rather than becoming the text "null".
            Object value = app.metaData.get(name);
            if (value != null) {
                // Non-string values are converted, e.g. an integer value 5 becomes "5".
                val = String.valueOf(value);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return val;
    }

    public static String getAppVersion(Context context) {
        // Kept only when the package lookup fails; otherwise versionName is returned as the
        // platform gives it.
        String version = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getAppPackageName(Context context) {
        String packageName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package lookup fails.
        return packageName;
    }

    public static String getNetworkCountry(Context context) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Raw telephony value with no case change; empty for a null context or a null ISO.
            return null == tm.getNetworkCountryIso() ? "" : tm.getNetworkCountryIso();
        } else {
            return "";
        }
    }

    public static String getCountryCode(Context context) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountry = tm.getNetworkCountryIso();
            // Only a two-letter code passes, uppercased: "us" gives "US", while an empty or
            // three-letter value gives "??".
            if (null != networkCountry && networkCountry.length() == 2)
                return networkCountry.toUpperCase(Locale.US);
            else
                return "??";
        } else {
            return "??";
        }
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager;
        boolean isNetworkConnected = false;

        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != manager) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // True only when an active network exists and reports connected; no connectivity
            // service means false.
            isNetworkConnected = (null != info) && info.isConnected();
        }

        return isNetworkConnected;
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        // A connected mobile network still returns false; only an active Wi-Fi network counts.
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        return networkInfo.isConnected();
    }

    public static int dpToPx(Context context, int value) {
        // Multiplies by density and truncates: 3 dp at density 1.5 is 4.5, giving 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static BitmapDrawable loadAssetDrawable(Context context, String url) throws IOException {
        InputStream inputStream = null;
        try {
            if (url.startsWith("assets://")) {
                inputStream = context.getResources().getAssets().open(url.substring("assets://".length()));
            } else {
                inputStream = context.getResources().getAssets().open(url);
            }
            // The stream is closed in the finally block even if decoding throws; an IOException
            // from open reaches the caller.
            final Bitmap image = BitmapFactory.decodeStream(inputStream);
            return new BitmapDrawable(context.getResources(), image);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static String getFlagAssetPath(String countryCode) {
        return "assets://flags/" + countryCode.toUpperCase(Locale.US) + ".png";
    }

    public static BitmapDrawable loadFlagDrawable(Context context, String countryCode) {
        BitmapDrawable drawable = null;
        try {
            // Builds the same path as getFlagAssetPath; any failure, such as a missing file or
            // null code, yields null.
            String flagPath = "assets://flags/" + countryCode.toUpperCase(Locale.US) + ".png";
            drawable = AppUtils.loadAssetDrawable(context, flagPath);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return drawable;
    }

    public static void openMarket(Context context, String packageName) {
        if (null == context) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri data = Uri.parse("market://details?id=" + packageName);
            intent.setData(data);

            // Pinning the Play Store package sends the link straight to it when it is installed.
            if (isPlayStoreInstalled(context)) {
                intent.setPackage("com.android.vending");
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException nf) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    public static boolean isPackageInstalled(Context context, String pkgName) {
        boolean isInstalled;
        try {
            // A missing package makes getApplicationInfo throw, which maps to false.
            isInstalled = context.getPackageManager().getApplicationInfo(pkgName, 0) != null;
        } catch (Throwable e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static Intent openFacebookPage(Context context, String id) {
        // Only builds the intent; the caller starts it. The app scheme is used when the Facebook
        // app is installed, otherwise the mobile web page.
        Intent intent;
        if (isPackageInstalled(context, "com.facebook.katana")) {
            String uri = "fb://page/" + id;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } else {
            String uri = "https://m.facebook.com/" + id;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        return intent;
    }

    public static int dpToPxFloat(Context context, float value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest by adding 0.5: 3 dp at density 1.5 is 4.5 + 0.5, giving 5 px, where
        // dpToPx gives 4.
        return (int) (value * scale + 0.5f);

    }

    private static String[] torrentApps = {"com.utorrent.client", "hu.tagsoft.ttorrent.lite", "com.fgrouptech.kickasstorrents",
            "megabyte.dm", "com.vuze.torrent.downloader", "dwleee.torrentsearch",
            "com.oidapps.bittorrent", "com.delphicoder.flud", "com.indris.yifytorrents",
            "com.AndroidA.DroiDownloader", "torrent"};

    public static String getProcessName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Linear search of running processes for the pid; null if the list is null or nothing
        // matches.
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : list) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }


    public static void sendConnectFailStat(int changeServerTimes) {
        int clickFailTimes = AppContext.getInstance().getCounter();
        // Two separate events share one name, each sent only when its count is above zero.
        if (clickFailTimes > 0) {
            StatUtil.sendStat(AppContext.getInstance(), "vpn_4_connect_fail_retry", "clickFailTimes", String.valueOf(clickFailTimes));
        }

        if (changeServerTimes > 0) {
            StatUtil.sendStat(AppContext.getInstance(), "vpn_4_connect_fail_retry", "changeServerTimes", String.valueOf(changeServerTimes));
        }
    }

    public static VpnNode pickNextNode() {
        // Same as passing a null source node.
        return pickNextNode(null);
    }

    public static VpnNode pickNextNode(VpnNode srcNode) {
        VpnNode node = null;
        // Recommended mode passes empty country and area with the user's real VIP status.
        if (VpnNodeHolder.useRecommended) {
            node = VpnAgent.getInstance().getNextRecommendedNode(srcNode, "", "", VpnData.isVipUser(), false);
        } else {
            AppPreferences preferences = AppPreferences.getInstance();
            String country = preferences.getCheckedCountry();
            String area = preferences.getCheckedArea();
            boolean isVip = preferences.isCheckedVip(VpnData.isVipUser());
            // The last argument is true only when a checked country is stored.
            node = VpnAgent.getInstance().getNextRecommendedNode(srcNode, country, area, isVip, !TextUtils.isEmpty(country));
        }

        return node;
    }
}
