/*
 * Static helpers for a VPN client library: they gather device and app details, activate a user
 * against a remote API with a signed header token, persist server lists, countries, areas and the
 * user under the app's files directory, group servers into per-area node lists, pick the next
 * server by country and area, and write the client config for a chosen port. Server lists enter
 * through saveValidServers, which sorts them and refreshes the shared VpnData lists and grouped
 * maps before serializing; loadValidServers rebuilds the same derived fields from disk. Grouping
 * reads the area keys that saveServerAreas wrote, so groups stay empty until that file exists.
 * Activation combines getPhoneInfo data with a nonce and a SHA-1 token, posts them, and keeps the
 * parsed user in VpnData and user.dat. Most failures are caught and logged, yielding empty lists,
 * null or false instead of exceptions.
 */
package co.mellevel.lib.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.ExtraPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.RedirectedException;
import co.mellevel.lib.model.RespNotJsonException;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnConfig;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.stat.util.GsonUtil;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnUtils {
    //利用无效token来中止开启vpn操作
    public static final String INVALID_TOKEN = "-";

    public static boolean USING_GOOGLE_PLAY_ACCOUNT = true;

    @SuppressLint("HardwareIds")
    public static JSONObject getPhoneInfo(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            final String simOperator = telMgr.getSimOperator();
            if (!TextUtils.isEmpty(simOperator)) {
                json.put("imsi", simOperator);
            }
        }

        final ContentResolver cr = context.getContentResolver();
        // When android_id is empty a new random UUID is generated on every call, so that fallback
        // id is not stable between requests.
        String uuid = Settings.Secure.getString(cr, "android_id");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }

        json.put("app_type", getMetaInt(context, "app_type"));
        json.put("app_uuid", uuid);
        json.put("os_name", "Android");
        json.put("os_ver", android.os.Build.VERSION.RELEASE);
        {
            final Locale locale = Locale.getDefault();
            // Locale.toString joins language and country with an underscore, for example en_US, or
            // gives just the language when no country is set.
            json.put("os_lang", locale.toString());
        }
        json.put("dev_manufacturer", android.os.Build.MANUFACTURER);
        json.put("dev_model", android.os.Build.MODEL);

        // Falls back to DEFAULT when the metadata key is missing, empty or unreadable.
        json.put("app_dist_channel", VpnUtils.getMetaString(context, "UMENG_CHANNEL", "DEFAULT"));
        json.put("app_package_name", context.getPackageName());
        json.put("app_ver_code", VpnUtils.getVersionCode(context));
        json.put("app_ver_name", VpnUtils.getVersionName(context));

        return json;
    }

    /**
     * Reports false for a null context, a missing connectivity service or no active network, not
     * only for a disconnected one.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    isNetworkConnected = networkInfo.isConnected();
                }
            }
        }
        return isNetworkConnected;
    }

    /**
     * True only when the active network is of Wi-Fi type and connected; with mobile data active
     * this is false even if Wi-Fi is switched on.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                isWifiConnected = activeNetwork != null
                        && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                        && activeNetwork.isConnected();
            }
        }
        return isWifiConnected;
    }

    /**
     * Returns the Wi-Fi MAC with colons removed, e.g. aa:bb:cc:11:22:33 becomes aabbcc112233, or
     * an empty string when the service, connection info or address is missing.
     */
    private static String getMacAddr(Context context) {
        String macAddr = "";

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return macAddr;
        }

        WifiInfo conn = wm.getConnectionInfo();
        if (conn == null) {
            return macAddr;
        }

        macAddr = conn.getMacAddress();
        if (macAddr == null) {
            macAddr = "";
        }

        macAddr = macAddr.replaceAll(":", "");

        return macAddr;
    }

    /**
     * Unlike getCountryCode, this can return null when the telephony lookup throws, and returns
     * the raw lower-case ISO code otherwise.
     */
    public static String getCountry(Context context) {
        String country = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getNetworkCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return country;
    }

    /**
     * Normalizes to an upper-case two-letter code, e.g. us becomes US; any other length, a null
     * value or a null context gives ??.
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String isoCountryCode = tm.getNetworkCountryIso();
        if (isoCountryCode != null && isoCountryCode.length() == 2) {
            return isoCountryCode.toUpperCase(Locale.US);
        }

        return "??";
    }

    /**
     * Returns the network operator's numeric code, or ?? when it is empty or the lookup throws.
     */
    public static String getNetworkCode(Context context) {
        String code = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            code = tm.getNetworkOperator();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(code)) {
            code = "??";
        }

        return code;
    }

    /**
     * Yields 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int vsCode = 0;
        try {
            vsCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        return vsCode;
    }

    /**
     * The 1.0 default is returned only when the lookup throws; otherwise the manifest versionName
     * is returned as is.
     */
    public static String getVersionName(Context context) {
        String vsName = "1.0";
        try {
            vsName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        return vsName;
    }

    /**
     * Built lazily on the first getCountryName call and never rebuilt, so names reflect the
     * default locale active at that first call.
     */
    private static Map<String, String> isoCountries = null;

    /**
     * Unknown codes come back unchanged, e.g. XX returns XX.
     */
    public static String getCountryName(String isoCountryCode) {
        String name;
        if (isoCountries == null) {
            isoCountries = loadIsoCountries();
        }
        name = isoCountries.get(isoCountryCode);
        if (name == null) {
            name = isoCountryCode;
        }
        return name;
    }

    /**
     * Keys are the country parts of all available locales; locales sharing a country write the
     * same display name, since getDisplayCountry uses the default locale.
     */
    private static Map<String, String> loadIsoCountries() {
        Map<String, String> result = new HashMap<>();

        Locale[] allLocales = Locale.getAvailableLocales();
        for (Locale locale : allLocales) {
            String iso = locale.getCountry();
            if (iso != null && iso.length() != 0) {
                String name = locale.getDisplayCountry();
                result.put(iso, name);
            }
        }

        return result;
    }

    /**
     * Ignores null and swallows any Throwable from close so cleanup code can call it
     * unconditionally.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole asset as UTF-8 text in 8192-char chunks; a missing asset or read error
     * leaves the result null.
     */
    public static String getContentFromAsset(Context context, String filename) {
        String text = null;
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            is = context.getAssets().open(filename);
            reader = new InputStreamReader(is, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buff = new char[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = reader.read(buff, 0, buff.length)) > 0) {
                sb.append(buff, 0, count);
            }
            text = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                close(is);
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return text;
    }

    /**
     * Compares year, month and day-of-month in the default time zone, so a time at 23:59 yesterday
     * returns false even if only a minute ago.
     */
    public static boolean isToday(long time) {
        boolean isToday = false;

        final Calendar today = Calendar.getInstance();
        final int todayYear = today.get(Calendar.YEAR);
        final int todayMonth = today.get(Calendar.MONTH);
        final int todayDay = today.get(Calendar.DAY_OF_MONTH);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));

        if (calendar.get(Calendar.YEAR) == todayYear
                && calendar.get(Calendar.MONTH) == todayMonth
                && calendar.get(Calendar.DAY_OF_MONTH) == todayDay) {
            isToday = true;
        }

        return isToday;
    }

    /**
     * A null array yields an empty list rather than null.
     */
    public static List<String> getStringList(JSONArray jsonArray) {
        List<String> arrayList = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            arrayList.add(jsonArray.optString(i));
        }

        return arrayList;
    }

    /**
     * Leaves UrlGenerator untouched when the remote config is absent; if it exists but lacks the
     * server or vip array, an empty list is still passed for that array.
     */
    public static void setupApiServer() {
        JSONObject object = FirebaseConfigManager.getOnlineJson("api_backup_servers.json");
        if (object == null) return;

        List<String> apiServers = getStringList(object.optJSONArray("server"));
        List<String> vipApiServers = getStringList(object.optJSONArray("vip"));

        UrlGenerator.setApiServers(apiServers);
        UrlGenerator.setVipApiServers(vipApiServers);
    }

    /**
     * Besides returning the list, refreshes the recommended and grouped node fields in VpnData
     * from it; a missing file returns an empty list and leaves those fields unchanged.
     */
    public static List<VpnServer> loadValidServers(Context context) {
        List<VpnServer> servers;
        try {
            String path = getLocalFilename(context, "server_valid.ser");
            File file = new File(path);
            if (!file.exists()) {
                servers = new ArrayList<>();
            } else {
                servers = FileUtils.readFromSerializable(path);
                JSONArray serverAreas = loadServerAreas(context);
                VpnData.sFreeRecommendNodes = getRecommendNode(servers, false);
                VpnData.sVipRecommendNodes = getRecommendNode(servers, true);
                VpnData.groupedFreeNodes = getServerGroup(serverAreas, servers, false);
                VpnData.groupedVipNodes = getServerGroup(serverAreas, servers, true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            servers = new ArrayList<>();
        }
        return servers;
    }

    /**
     * Sorts the caller's list in place and stores that same list object in VpnData.validServers,
     * so later changes by the caller are visible there.
     */
    public static void saveValidServers(Context context, List<VpnServer> servers) {
        try {
            Collections.sort(servers);
            VpnData.validServers = servers;
            VpnData.sFreeRecommendNodes = getRecommendNode(servers, false);
            VpnData.sVipRecommendNodes = getRecommendNode(servers, true);
            // In-memory fields are updated before the file write, so they hold the new list even
            // if writing fails.
            final JSONArray serverAreas = loadServerAreas(context);
            VpnData.groupedFreeNodes = getServerGroup(serverAreas, servers, false);
            VpnData.groupedVipNodes = getServerGroup(serverAreas, servers, true);

            final String path = getLocalFilename(context, "server_valid.ser");
            // The current app version code is recorded alongside the serialized list.
            VpnPrefUtil.applyInt(context, "version_code_server_valid", getVersionCode(context));
            FileUtils.write2Serializable(path, servers);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reads the file; unlike loadValidServers it updates no VpnData fields.
     */
    public static List<VpnServer> loadVisibleServers(Context context) {
        List<VpnServer> servers;
        try {
            String path = getLocalFilename(context, "server_visible.ser");
            File file = new File(path);
            if (!file.exists()) {
                servers = new ArrayList<>();
            } else {
                servers = FileUtils.readFromSerializable(path);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            servers = new ArrayList<>();
        }
        return servers;
    }

    /**
     * Writes one key per distinct flag, area and tier, e.g. flag jp, area tokyo on a vip server
     * gives jp:tokyo:vip; duplicates collapse in the set.
     */
    public static void saveServerAreas(Context context, List<VpnServer> servers) {
        Set<String> areas = new HashSet<>();

        for (VpnServer server : servers) {
            String areaKey = server.flag + ":" + server.area + (server.isVipServer ? ":vip" : ":free");
            areas.add(areaKey);
        }

        try {
            JSONArray jsonArray = new JSONArray(areas);
            final String path = getLocalFilename(context, "server_areas.json");
            FileUtils.writeFile(path, jsonArray.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing or malformed files give an empty array, which makes getServerGroup return an empty
     * map.
     */
    private static JSONArray loadServerAreas(Context context) {
        JSONArray jsonArray;
        try {
            String path = getLocalFilename(context, "server_areas.json");
            String json = FileUtils.readFile(path, "UTF-8");
            jsonArray = new JSONArray(json);
        } catch (Throwable e) {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * Keeps the first server per flag in list order that has a positive signal and the requested
     * tier.
     */
    private static List<VpnNode> getRecommendedNode(List<VpnServer> servers, boolean isVip) {
        List<VpnNode> vpnNodeList = new ArrayList<>();
        Set<String> seenFlags = new HashSet<>();
        for (VpnServer server : servers) {
            if (!seenFlags.contains(server.flag)
                    && server.getSignal() > 0
                    && server.isVipServer == isVip) {
                vpnNodeList.add(getVpnNode(server));
                seenFlags.add(server.flag);
            }
        }
        return vpnNodeList;
    }

    /**
     * Keeps list order, so after saveValidServers sorting the recommended servers stay in sorted
     * order.
     */
    private static List<VpnServer> getRecommendNode(List<VpnServer> vpnServers, boolean isVip) {
        List<VpnServer> recommendServers = new ArrayList<>();
        for (VpnServer server : vpnServers) {
            if (server.isVipServer == isVip && server.isRecommend()) {
                recommendServers.add(server);
            }
        }
        return recommendServers;
    }

    /**
     * First pass creates an empty list for each stored area key of the requested tier, with the
     * suffix stripped, plus any untagged key; second pass fills each list with at most one node.
     * E.g. areas [jp:tokyo:free, jp:tokyo:vip] with isVip false give key jp:tokyo, filled by the
     * first free jp tokyo server with signal above 0. Servers whose key is absent are dropped, and
     * keys without a server stay empty.
     */
    private static Map<String, List<VpnNode>> getServerGroup(JSONArray serverAreas,
                                                             List<VpnServer> servers,
                                                             boolean isVip) {
        Map<String, List<VpnNode>> groupMap = new HashMap<>();
        for (int i = 0; i < serverAreas.length(); i++) {
            String key = serverAreas.optString(i);
            if (key.endsWith(":vip") && isVip) {
                // Removes the four-character :vip suffix; the free branch below removes the
                // five-character :free suffix.
                key = key.substring(0, key.length() - 4);
                groupMap.put(key, new ArrayList<VpnNode>());
            } else if (key.endsWith(":free") && !isVip) {
                key = key.substring(0, key.length() - 5);
                groupMap.put(key, new ArrayList<VpnNode>());
            } else if (!key.endsWith(":vip") && !key.endsWith(":free")) {
                groupMap.put(key, new ArrayList<VpnNode>());
            }
        }
        for (VpnServer server : servers) {
            if (server.getSignal() > 0 && server.isVipServer == isVip) {
                String key;
                // Normalizes the area on the shared server object itself, so the change persists
                // beyond this method.
                if (TextUtils.isEmpty(server.area) || "null".equalsIgnoreCase(server.area)) {
                    server.area = "";
                }
                key = server.flag + ":" + server.area;
                if (groupMap.containsKey(key)) {
                    List<VpnNode> nodes = groupMap.get(key);
                    // Only the first matching server in list order is kept for each key.
                    if (nodes.isEmpty()) {
                        nodes.add(getVpnNode(server));
                    }
                }
            }
        }
        return groupMap;
    }

    //创建一个无可用节点
    private static VpnNode makeEmptyNode(boolean isVip, String flag, String area) {
        VpnNode emptyNode = new VpnNode();
        emptyNode.setSignal(0);
        emptyNode.setScore(0);
        emptyNode.setVip(isVip);
        emptyNode.setFlag(flag);
        emptyNode.setCountry(flag);
        emptyNode.setArea(area);
        return emptyNode;
    }

    /**
     * Flattens the grouped map into one list sorted by VpnNode's natural order, so map iteration
     * order does not matter. With emptyElement, each empty group is filled from
     * VpnData.visibleServers: key jp:tokyo splits to jp and tokyo, while jp: splits to just jp
     * because String.split drops trailing empties, giving area "".
     */
    public static List<VpnNode> convertGroupToList(Map<String, List<VpnNode>> servers, boolean isVip, boolean emptyElement) {
        List<VpnNode> nodes = new ArrayList<>();
        for (String key : servers.keySet()) {
            List<VpnNode> fragmentNodes = servers.get(key);
            if (fragmentNodes != null && fragmentNodes.size() > 0) {
                nodes.addAll(fragmentNodes);
            } else if (emptyElement) {
                /*
                 * 规则：查找该类型的服务器中，第一个不在黑名单中的，若没有，则使用该区域最后一个黑名单中的点，以0分添加到列表中
                 * */
                String[] keyParts = key.split(":");
                String areaStr = "";
                if (keyParts.length == 2) {
                    areaStr = keyParts[1];
                }
                for (int i = 0; i < VpnData.visibleServers.size(); i++) {
                    VpnServer vpnServer = VpnData.visibleServers.get(i);
                    if (vpnServer != null
                            && vpnServer.isVipServer == isVip
                            && vpnServer.flag.equals(keyParts[0])
                            && vpnServer.area.equals(areaStr)) {
                        //黑名单中的点，若后面还有可用服务器，则跳过
                        if (VpnData.sInvalidHostSet.contains(vpnServer.host)
                                && hasNextValidServerInSameArea(i, isVip, keyParts[0], areaStr)) {
                            continue;
                        }
                        //使用0分这个点来填空缺
                        VpnNode emptyNode = getVpnNode(vpnServer);
                        // Signal and score are zeroed on the new node only; the VpnServer keeps
                        // its values.
                        emptyNode.setSignal(0);
                        emptyNode.setScore(0);

                        nodes.add(emptyNode);
                        break;
                    }
                }
            }
        }
        Collections.sort(nodes);
        return nodes;
    }

    /**
     * Looks after startIndex for a same-tier, same-flag, same-area server whose host is not in the
     * invalid set.
     */
    private static boolean hasNextValidServerInSameArea(int startIndex, boolean isVip,
                                                        String countryCode, String area) {
        for (int j = startIndex + 1; j < VpnData.visibleServers.size(); j++) {
            VpnServer vpnServer = VpnData.visibleServers.get(j);
            if (vpnServer.isVipServer == isVip
                    && vpnServer.flag.equals(countryCode)
                    && vpnServer.area.equals(area)
                    && !VpnData.sInvalidHostSet.contains(vpnServer.host)) {
                //拿到第一个可用服务器
                if (vpnServer.getSignal() <= 0) {
                    // Side effect: the found server's delay is changed in VpnData.visibleServers
                    // before returning true.
                    vpnServer.setDelay(2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stores each flag as a key mapped to true, so repeated flags collapse; VpnData.allCountries
     * is replaced before the file write.
     */
    public static void saveVpnCountries(Context context, List<VpnServer> servers) {
        try {
            final Set<String> countries = new HashSet<>();
            final JSONObject obj = new JSONObject();
            for (VpnServer server : servers) {
                obj.put(server.flag, true);
                countries.add(server.flag);
            }
            VpnData.allCountries = countries;

            final String path = getLocalFilename(context, "country.json");
            FileUtils.writeFile(path, obj.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file returns an empty list and leaves VpnData.allCountries unchanged; a read or
     * parse error still replaces it with the codes gathered so far.
     */
    public static List<String> loadVpnCountries(Context context) {
        List<String> countries = new ArrayList<>();
        try {
            final String path = getLocalFilename(context, "country.json");
            File file = new File(path);
            if (!file.exists()) return countries;

            final String json = FileUtils.readFile(path, "UTF-8");
            final JSONObject obj = new JSONObject(json);
            final Iterator it = obj.keys();
            while (it.hasNext()) {
                String code = (String) it.next();
                countries.add(code);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        VpnData.allCountries = new HashSet<>(countries);
        return countries;
    }

    /**
     * Overwrites the single stored entry; nothing is written for a null context or empty host, and
     * flag is omitted when areaFlag is empty.
     */
    public static void setKeepAliveServer(Context context, String serverHost, int failedTimes, String areaFlag) {
        if (context == null || TextUtils.isEmpty(serverHost)) {
            return;
        }

        try {
            String path = getLocalFilename(context, "server_testing.json");
            JSONObject object = new JSONObject();
            object.put("host", serverHost);
            object.put("failed", failedTimes);
            if (!TextUtils.isEmpty(areaFlag)) {
                object.put("flag", areaFlag);
            }

            FileUtils.writeFile(path, object.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the context is null or the file is missing or not valid JSON.
     */
    public static JSONObject getKeepAliveServer(Context context) {
        JSONObject jsonObject = null;
        if (context != null) {
            try {
                String path = getLocalFilename(context, "server_testing.json");
                jsonObject = new JSONObject(FileUtils.readFile(path, "UTF-8"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Copies by a serialization round trip, so every object in the graph must be Serializable; any
     * failure returns null.
     */
    public static Object deepCopy(Serializable object) {
        if (object == null) {
            return null;
        }

        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        Object obj = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            // write serializable object to output stream
            out.writeObject(object);
            // Flushing pushes buffered block data into the byte array before it is read back.
            out.flush();
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            in = new ObjectInputStream(bis);
            obj = in.readObject();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            close(out);
            close(in);
        }

        return obj;
    }

    /**
     * Joins the app's internal files directory and the given name with the platform separator.
     */
    public static String getLocalFilename(Context context, String fileName) {
        String path = context.getFilesDir().getAbsolutePath();
        return path + File.separator + fileName;
    }

    /**
     * Returns the stored illegal user, a new parsed user, or null on any non-auth failure; an
     * AuthException marks the user illegal instead of returning null.
     */
    public static VpnUser activateFromApi(Context context, String url) {
        VpnUser user = null;
        // Once marked illegal in memory, every later call returns that user without a network
        // request until VpnData.user is replaced.
        if (VpnData.user != null && VpnData.user.mVpnId == VpnUser.ILLEGAL_USER_ID) {
            StatUtil.sendStat(context, "vpn_1_active_fail", "reason", "Auth Exception");
            return VpnData.user;
        }

        final VpnSharePref pref = VpnSharePref.getInstance();
        try {
            JSONObject data = getPhoneInfo(context);
            // A random integer in [0, 10000000) as decimal text; the same nonce is hashed into the
            // token and sent in the body.
            final String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
            final String token = generateHeaderToken(context, nonce);
            if (INVALID_TOKEN.equals(token)) {
                return null;
            }
            data.put("nonce", nonce);
            final Map<String, String> headProperty = new HashMap<>();
            headProperty.put("X-Auth-Token", token);
            final String respond = HttpsClient.getInstance().post(url, headProperty, data);
            if (DebugLog.isDebug()) {
                Log.d("vipinfo", "activateFromApi respond: " + new JSONObject(respond).toString());
            }
            // If the response is not JSON, the JSONException lands in the generic catch and
            // nothing below is stored.
            user = parseUser(new JSONObject(respond));
            if (new JSONObject(respond).has("user_name")
                    && !TextUtils.isEmpty(new JSONObject(respond).getString("user_name"))) {
                // Account and password are stored only when present and non-empty, so earlier
                // values survive a response without them.
                pref.setVpnAccount(new JSONObject(respond).getString("user_name"));
            }

            if (new JSONObject(respond).has("user_passwd")
                    && !TextUtils.isEmpty(new JSONObject(respond).getString("user_passwd"))) {
                pref.setVpnPwd(new JSONObject(respond).getString("user_passwd"));
            }
            // Activation state and user.dat are updated only after parsing succeeded.
            pref.setIsActivated(true);
            VpnData.user = user;
            saveUser(context, user);
        } catch (AuthException e) {
            //标记为非法用户，之后的激活请求直接返回该用户
            user = new VpnUser();
            user.mVpnId = VpnUser.ILLEGAL_USER_ID;
            user.userToken = "";
            // Stored credentials are overwritten with empty strings.
            pref.setVpnAccount("");
            pref.setVpnPwd("");
            // The illegal user lives only in VpnData and is not written to user.dat.
            VpnData.user = user;
            StatUtil.sendStat(context, "vpn_1_active_fail", "reason", "Auth Exception");
        } catch (RespNotJsonException e) {
            //非json格式数据
            Map<String, String> params = new HashMap<>();
            String countryCode = VpnUtils.getCountryCode(context);
            // When the SIM code is unknown the locale country is appended, e.g. ?? plus BR gives
            // ??BR.
            params.put("country", "??".equals(countryCode) ? countryCode + getLocal().getCountry() : countryCode);
            params.put("url", e.getMessage());
            StatAgent.onEvent(context, "debug_active_error_json", params);
            user = null;
        } catch (RedirectedException e) {
            Map<String, String> params = new HashMap<>();
            String countryCode = VpnUtils.getCountryCode(context);
            params.put("country", "??".equals(countryCode) ? countryCode + getLocal().getCountry() : countryCode);
            params.put("url", e.getMessage());
            StatAgent.onEvent(context, "debug_active_error_redirected", params);
            user = null;
        } catch (Exception e) {
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", VpnUtils.getCountryCode(context));
            params.put("url", url);
            StatAgent.onEvent(context, "vpn_x_active_api_exception", params);
            user = null;
        }
        return user;
    }

    /**
     * Delegates to the app-type helper; when no helper exists, returns a blank user with real id
     * 0.
     */
    public static VpnUser parseUser(JSONObject obj) throws JSONException {
        VpnUser user;
        try {
            user = HelperFactory.getAppHelper().parseActivateUser(obj);
        } catch (AppTypeNotFoundException ex) {
            user = new VpnUser();
            user.mRealId = 0;
        }
        return user;
    }

    public static boolean queryRemains(Context context, VpnUser user) {
        return queryRemains(context, user, UrlGenerator.getUrl(UrlGenerator.Method.REMAIN));
    }

    /**
     * Returns true only when the post, mapping and timestamp update all succeed; a null user
     * returns false without a request.
     */
    public static boolean queryRemains(Context context, VpnUser user, String requestUrl) {
        if (user == null) return false;

        final String respond;
        try {
            final HttpsClient client = HttpsClient.getInstance();
            final JSONObject data = new JSONObject();
            data.put("uid", user.mVpnId);
            data.put("token", user.userToken);
            // A real id of 0, as set by parseUser's fallback, omits user_id from the request.
            if (user.mRealId > 0) {
                data.put("user_id", user.mRealId);
            }
            data.put("app_type", VpnUtils.getMetaInt(context, "app_type"));
            respond = client.post(requestUrl, data);
            if (DebugLog.isDebug()) {
                Log.d("vipinfo", "queryRemains response: " + respond);
            }
            // A response that maps to null still gives the user an empty VipInfo rather than
            // keeping the old one.
            VipInfo vipInfo = GsonUtil.gson2Bean(respond, VipInfo.class);
            user.setVipInfo(vipInfo == null ? new VipInfo() : vipInfo);

            final VpnSharePref sharePref = VpnSharePref.getInstance();
            sharePref.setUpdateUserTime(System.currentTimeMillis());

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getVpnAccount() {
        // Returns the stored account, or the given default when none is stored.
        return VpnSharePref.getInstance().getVpnAccount("VPN_USERNAME_PLACEHOLDER");
    }

    public static String getVpnPassword() {
        return VpnSharePref.getInstance().getVpnPwd("VPN_PASSWORD_PLACEHOLDER");
    }


    /**
     * Null when user.dat is missing or cannot be parsed into a VpnUser.
     */
    public static VpnUser loadUser(Context context) {
        final String path = getLocalFilename(context, "user.dat");
        File file = new File(path);
        VpnUser user = null;
        if (file.exists()) {
            try {
                user = GsonUtil.gson2Bean(FileUtils.readFile(path, "UTF-8"), VpnUser.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    /**
     * Serializes the user with Gson and overwrites user.dat; a null user writes nothing.
     */
    public static void saveUser(Context context, VpnUser user) {
        if (user != null) {
            final String path = getLocalFilename(context, "user.dat");
            try {
                final Gson gson = new Gson();
                FileUtils.writeFile(path, gson.toJson(user), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Named vpn_prefs, a different file from the vpn.prefs read in saveConfigFile.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    public static long getLongPrefs(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static String getStringPrefs(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static String getStringPrefs(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static void setPrefs(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void setPrefs(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Writes cache/client.conf from the base config for the port at index; false for a null
     * server, null port list or index at or above its size. A negative index throws from the list.
     * With a null port entry only the management lines are appended, yet true is still returned.
     */
    public static boolean saveConfigFile(Context context, VpnServer vpnServer, int index) throws IOException {
        if (vpnServer == null || vpnServer.getTotalPorts() == null) {
            return false;
        }
        if (index >= vpnServer.getTotalPorts().size()) {
            return false;
        }

        Port curPort = vpnServer.getTotalPorts().get(index);

        final String path = context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
        String configData = VpnConfig.readConfig();

        if (curPort != null) {
            SharedPreferences vpnPrefs = context.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE);
            // Values stored in vpn.prefs override the server's, e.g. with none stored the host,
            // port, proto and key come from vpnServer and curPort.
            final String serverIP = vpnPrefs.getString("ip", vpnServer.host);
            final int remotePort = vpnPrefs.getInt("port", curPort.port);
            final String proto = vpnPrefs.getString("proto", curPort.proto);
            final String key = vpnPrefs.getString("key", curPort.obscureKey);

            // The values actually used are recorded as last_ip, last_port, last_proto and
            // last_key.
            vpnPrefs.edit().putString("last_ip", serverIP)
                    .putInt("last_port", remotePort)
                    .putString("last_proto", proto)
                    .putString("last_key", key)
                    .apply();
            if (OpenVpnService.isDebug()) {
                Log.w("openvpn", "Connecting to " + serverIP + " port:" + remotePort + "(" + proto + ")");
            }
            // Only PriorPort adds an obscure-key line; DefaultPort and ExtraPort just rewrite
            // remote, and any other subtype leaves the base remote line unchanged.
            if (curPort instanceof PriorPort) {
                String remote = String.format(Locale.US, "remote %s %d %s", serverIP, remotePort, proto);
                configData += String.format("obscure-key %s\r\n", key);
                // The regex matches from each occurrence of remote to the end of its line, so
                // every such line becomes the single remote directive built above.
                configData = configData.replaceAll("remote(.*)", remote);

                Log.e("openvpn", "remote=" + remote);
            } else if (curPort instanceof DefaultPort) {
                String remote = String.format(Locale.US, "remote %s %d %s", serverIP, remotePort, proto);
                configData = configData.replaceAll("remote(.*)", remote);
            } else if (curPort instanceof ExtraPort) {
                String remote = String.format(Locale.US, "remote %s %d %s", serverIP, remotePort, proto);
                configData = configData.replaceAll("remote(.*)", remote);
            }

            // Exactly this port instance is flagged; the others are compared by reference and
            // cleared.
            curPort.isConnect = true;
            for (int i = 0; i < vpnServer.getTotalPorts().size(); i++) {
                Port port = vpnServer.getTotalPorts().get(i);
                if (port != curPort) {
                    port.isConnect = false;
                }
            }

            // Stored MTU defaults to -1; fragment and mssfix lines are added only for UDP with a
            // positive MTU and the helper's MTU test enabled, with a helper lookup failure counted
            // as disabled.
            int validMtu = VpnPrefUtil.getInt(context, "valid_mtu", -1);
            boolean mtuTest = false;
            try {
                mtuTest = HelperFactory.getAppHelper().isMTUTest();
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
            if (TextUtils.equals(curPort.proto, "udp") && validMtu > 0 && mtuTest) {
                //定义每个包的最大字节数
                configData += String.format(Locale.US, "\r\nfragment %d \r\n", validMtu);
                //启用TCP/UDP MSS修正功能
                configData += "mssfix\r\n";
            }
        }

        /*==========================以下代码用于连接java管理接口===================================*/
        //启用外部管理器的文件路径
        configData += String.format(Locale.US, "\r\nmanagement %s/mgmtsocket unix\r\n", context.getCacheDir().getAbsolutePath());
        //客户端接管管理接口
        configData += "management-client\r\n";
        //允许通过管理接口的从密码提示符
        configData += "management-query-passwords\r\n";
        //启动时挂起，等待管理接口释放
        configData += "management-hold\r\n";
        /*=======================================================================================*/

        //输出机器可读状态的管理界面
        configData += "machine-readable-output\r\n";

        // Overwrites any earlier config; write errors propagate as IOException.
        FileUtils.writeFile(path, configData, "UTF-8");
        return true;
    }

    /**
     * Builds a package-scoped action, e.g. package a.b and action START give a.b.vpnsdk.START; a
     * null context gives .vpnsdk.START.
     */
    static String getAction(Context context, String action) {
        String pkg = "";
        if (context != null) {
            pkg = context.getPackageName();
        }
        return pkg + ".vpnsdk." + action;
    }

    /**
     * Registers the port, proto, key and delay in VpnData as the test server; the returned node
     * carries only the ip and fixed country, signal, score and empty area.
     */
    public VpnNode makeTestNode(String ip, int port, String proto, String key, int delay) {
        VpnNode node = new VpnNode();
        node.setIp(ip);
        node.setCountry("US");
        node.setSignal(1);
        node.setScore(1000);
        node.setArea("");
        VpnData.setTestServer(ip, port, proto, key, delay);
        return node;
    }

    /**
     * Copies display and routing fields from the server into a new node; a null server gives null.
     */
    public static VpnNode getVpnNode(VpnServer server) {
        VpnNode node = null;
        if (server == null) {
            return node;
        }
        node = new VpnNode();
        node.setScore(server.getScore());
        node.setCountry(server.country);
        node.setIp(server.host);
        node.setSignal(server.getSignal());
        node.setVip(server.isVipServer);
        node.setFlag(server.flag.toUpperCase(Locale.US));
        node.setArea(server.area);
        node.setFlag(server.flag);
        node.setMtu(server.mtu);
        node.setControlChannelMtu(server.controlChannelMtu);
        node.setDelay(server.delay);
        return node;
    }

    /**
     * Returns null, not an empty list, for null or empty input; otherwise nodes come back sorted.
     */
    public static List<VpnNode> getVpnNodes(List<VpnServer> visible) {
        List<VpnNode> nodes = null;
        if (visible == null || visible.size() == 0) {
            return nodes;
        }

        nodes = new ArrayList<>();
        for (VpnServer server : visible) {
            nodes.add(getVpnNode(server));
        }
        Collections.sort(nodes);
        return nodes;
    }

    /**
     * Matches by host against VpnData.validServers and returns the first hit, or null.
     */
    public static VpnServer findVpnServer(VpnNode node) {
        if (node != null) {
            for (VpnServer server : VpnData.validServers) {
                if (server.host.equals(node.getIp())) {
                    return server;
                }
            }
        }
        return null;
    }

    //判断节点是否在指定区域
    private static boolean isNodeInArea(VpnServer server, String country, String area) {
        boolean inArea = false;
        if (TextUtils.isEmpty(country)) {
            //国家不限
            inArea = true;
        } else {
            if ((server.country.equalsIgnoreCase(country)
                    || server.flag.equalsIgnoreCase(country))
                    && (TextUtils.isEmpty(area) || server.area.equalsIgnoreCase(area))) {
                //指定国家和区域都符合要求
                inArea = true;
            }
        }

        return inArea;
    }

    private static VpnServer findNextMatchedNode(boolean isVip, String country, String area,
                                                 List<VpnServer> servers, int curIdx) {
        return findNextMatchedNode(isVip, country, area, servers, curIdx, false, false);
    }

    private static VpnServer findNextMatchedNode(boolean isVip, String country, String area,
                                                 List<VpnServer> servers, int curIdx, boolean certainRegion) {
        return findNextMatchedNode(isVip, country, area, servers, curIdx, false, certainRegion);
    }

    /**
     * Searches in stages: same country and area from curIdx on; if priorToNextRegion, the same
     * before curIdx; same country any area from curIdx on; if certainRegion, the same before
     * curIdx; finally any same-tier server from curIdx on. E.g. free servers [jp-tokyo, us-west,
     * jp-osaka], country jp, area tokyo, curIdx 1: stage one fails, stage three returns jp-osaka.
     */
    private static VpnServer findNextMatchedNode(boolean isVip, String country, String area, List<VpnServer> servers,
                                                 int curIdx, boolean priorToNextRegion, boolean certainRegion) {
        int i;

        //查找同一国家区域内的节点
        for (i = curIdx; i < servers.size(); i++) {
            VpnServer nextNode = servers.get(i);
            if (nextNode.isVipServer != isVip) continue;

            if (isNodeInArea(nextNode, country, area)) {
                return nextNode;
            }
        }

        //从头查找同一国家区域内的节点
        if (priorToNextRegion) {
            for (i = 0; i < curIdx; i++) {
                VpnServer nextNode = servers.get(i);
                if (nextNode.isVipServer != isVip) continue;

                if (isNodeInArea(nextNode, country, area)) {
                    return nextNode;
                }
            }
        }

        //查找同一国家不同区域的节点
        for (i = curIdx; i < servers.size(); i++) {
            VpnServer nextNode = servers.get(i);
            if (nextNode.isVipServer != isVip) continue;

            if (isNodeInArea(nextNode, country, null)) {
                return nextNode;
            }
        }

        //从头查找同一国家不同区域的节点
        if (certainRegion) {
            for (i = 0; i < curIdx; i++) {
                VpnServer nextNode = servers.get(i);
                if (nextNode.isVipServer != isVip) continue;

                if (isNodeInArea(nextNode, country, null)) {
                    return nextNode;
                }
            }
        }


        // Last resort ignores country and area, matching only the tier.
        for (i = curIdx; i < servers.size(); i++) {
            VpnServer vpnServer = servers.get(i);
            if (vpnServer.isVipServer == isVip) return vpnServer;
        }

        return null;
    }

    /*
        按传入列表的顺序，从 curIdx 开始选择下一个符合国家和区域的点。

        country: 指定的国家。如果为空，则不限国家
        area: 指定的区域。如果为空，则不限区域
        servers: 可供选择的点
        若为vip且没有找到，则在非vip点中查找
     */
    public static VpnServer findNextRecommendedNode(boolean isVip, String country, String area,
                                                    List<VpnServer> servers, int curIdx) {
        // Both public entry points reach the seven-argument search with priorToNextRegion false,
        // so its wrap-around stage for the exact area is skipped.
        return findNextRecommendedNode(isVip, country, area, servers, curIdx, false);
    }

    public static VpnServer findNextRecommendedNode(boolean isVip, String country, String area,
                                                    List<VpnServer> servers, int curIdx, boolean certainRegion) {
        VpnServer nextNode = findNextMatchedNode(isVip, country, area, servers, curIdx, certainRegion);
        // A null vip result means no stage found a vip server, so the same search runs over free
        // servers.
        if (nextNode == null && isVip) {
            return findNextMatchedNode(false, country, area, servers, curIdx, certainRegion);
        }

        return nextNode;
    }

    /**
     * Returns def when metadata is missing, the value is empty or not a string, or any lookup
     * throws.
     */
    public static String getMetaString(Context context, String key, String def) {
        String value;

        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            value = appInfo.metaData.getString(key);
            if (value != null && value.length() > 0) {
                def = value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return def;
    }

    /**
     * A stored 0 and a missing key both give 0.
     */
    public static int getMetaInt(Context context, String key) {
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            int value = appInfo.metaData.getInt(key);
            if (value != 0) {
                return value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns the trimmed Base64 SHA-1 of the first signature: 20 digest bytes give 28 Base64
     * chars, and DEFAULT flags add a trailing newline that trim removes. Returns - when no
     * signature yields a value or the lookup throws.
     */
    private static String getAppSignature(Context context) {
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            final Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(signature.toByteArray());
                final String sign = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(sign)) {
                    return sign.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "-";
    }

    /**
     * Concatenates labelled fields in a fixed order and hashes them with SHA-1 into 40 lowercase
     * hex chars; changing any field or the order changes the token. A - from getAppSignature still
     * hashes normally, so only an exception here yields INVALID_TOKEN.
     */
    public static String generateHeaderToken(Context context, String nonce) {
        String token = "-";
        try {
            String data = "apk_sign" + getAppSignature(context) +
                    "app_package_name" + context.getPackageName() +
                    "app_ver_code" + getVersionCode(context) +
                    "app_ver_name" + getVersionName(context) +
                    "nonce" + nonce +
                    "auth_appkey" + getMetaString(context, "auth_key", "");
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.update(data.getBytes());
            byte[] bytes = digester.digest();
            token = bytesToHex(bytes);
        } catch (Exception e) {
            StatAgent.onEvent(context, "vpn_1_active_exception");
        }

        return token;
    }

    /**
     * Emits two chars per byte, high nibble first, e.g. 0xAF gives af; masking with 0xFF stops
     * sign extension, so byte -81 becomes 175.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Subtracts the zone and DST offsets from the current instant, e.g. at UTC+8 without DST it
     * returns now minus 28,800,000 ms.
     */
    public static long getCurrentUTCTimeMills() {
        Calendar calendar = Calendar.getInstance();
        final int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        final int dstOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

        return calendar.getTimeInMillis();
    }

    /**
     * True when no save time is stored or more than the given hours have passed, e.g. 24 hours is
     * 86,400,000 ms.
     */
    public static boolean isMtuOvertime(Context context, int hours) {
        long saveMillis = VpnPrefUtil.getLong(context, "save_valid_mtu_millis");
        return saveMillis == 0 || System.currentTimeMillis() - saveMillis > hours * 60 * 60 * 1000;
    }

    /**
     * Wi-Fi is checked first, so it wins when both Wi-Fi and mobile are connected.
     */
    public static String getNetWorkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A device without a Wi-Fi or mobile radio has no info for that type.
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return "Wifi";
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            return getMobileNetWorkType(context);
        }
        return "No_Network";
    }

    /**
     * Maps the radio technology to a generation label; any type not listed, including unknown,
     * gives Unknown_Mobile_Type.
     */
    private static String getMobileNetWorkType(Context context) {
        String type;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                //4G
                type = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                //3G
                type = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                //2G
                type = "2G";
                break;
            default:
                type = "Unknown_Mobile_Type";
                break;
        }

        return type;
    }

    /**
     * On API 24 and later, returns the first entry of the user's locale list; earlier versions use
     * the default locale.
     */
    public static Locale getLocal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }
    }
}
