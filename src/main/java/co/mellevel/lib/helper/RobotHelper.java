/*
 * Supplies one app flavour's settings to the VPN library: the API paths for the server list, ping
 * reports, activation, user status and connection records, plus rules for scoring, ordering and
 * VIP checks. getServersFromApi gets the server list by calling doGetServers and, on each failure,
 * advancing UrlGenerator to its next server and retrying. doGetServers posts the stored
 * credentials and device details with a nonce-based X-Auth-Token header, then caches the JSON
 * reply to a local file. needCheckServers and the fetch both read the account and password from
 * VpnSharePref and do nothing useful without them.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotHelper implements AppHelper {
    /**
     * Ceiling for getScore: a delay at or above this value scores 1.
     */
    public static final int MAX_SCORE = 3000;
    public static int MAX_LOAD = 100;

    /**
     * Returns false while CheckServerThread reports it is running; otherwise true only when both
     * the account and the password are stored.
     */
    public static boolean needCheckServers() {
        if (CheckServerThread.isRunning()) {
            return false;
        }

        VpnSharePref pref = VpnSharePref.getInstance();
        String account = pref.getVpnAccount();
        String password = pref.getVpnPwd();
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
    }

    @Override
    public JSONObject getServersFromApi(Context context, String serverUrl, long count) {
        VpnSharePref pref = VpnSharePref.getInstance();
        String account = pref.getVpnAccount();
        String password = pref.getVpnPwd();
        // Without credentials no request is sent at all and the caller gets null.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return null;
        }

        // Try the next server URL until one answers or all have failed
        JSONObject response;
        // i counts failed attempts. With getNorServerSize() of 3: the first call fails, i=1,
        // advance; the second fails, i=2, advance; the third fails, i=3, and null is returned
        // after three tries. A size of 0 or 1 allows a single try.
        int i = 0;
        do {
            response = doGetServers(context, serverUrl, count);
            if (response == null) {
                ++i;
                if (i >= UrlGenerator.getNorServerSize()) {
                    return null;
                }

                UrlGenerator.moveNextServer();
                // Retries always rebuild the URL for SERVERS_LIST_OPT, whatever path the caller's
                // serverUrl had.
                serverUrl = UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT);
            }
        } while (response == null);

        return response;
    }

    /**
     * 获取服务器列表
     */
    public JSONObject doGetServers(Context context, String serverUrl, long count) {
        JSONObject response = null;
        VpnSharePref pref = VpnSharePref.getInstance();
        try {
            // Nonce from 0 to 9,999,999, sent in the body and also passed to generateHeaderToken,
            // so both carry the same value.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));

            String country = VpnUtils.getCountry(context);
            // A null country or one not exactly two characters long is sent as "default".
            if (country == null || country.length() != 2) {
                country = "default";
            }

            JSONObject requestData = new JSONObject();
            requestData.put("app_type", ProductTypeManager.getAppType().intValue());
            // When no user is loaded, the literal string "null" is sent instead of a numeric id.
            requestData.put("user_id", VpnData.user == null ? "null" : VpnData.user.mVpnId);
            requestData.put("user_name", pref.getVpnAccount());
            requestData.put("user_passwd", pref.getVpnPwd());
            requestData.put("country", country);
            requestData.put("app_package_name", context.getPackageName());
            requestData.put("app_ver_code", String.valueOf(VpnUtils.getVersionCode(context)));
            requestData.put("app_ver_name", VpnUtils.getVersionName(context));
            requestData.put("nonce", nonce);

            String xAuthToken = VpnUtils.generateHeaderToken(context, nonce);
            // A "-" token stops the call before any network request, and the caller counts it as a
            // failed attempt.
            if ("-".equals(xAuthToken)) {
                return null;
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", xAuthToken);
            headers.put("Accept-Encoding", "gzip");
            HttpsClient client = HttpsClient.getInstance();
            String respBody = client.post(serverUrl, headers, requestData);

            // A blank body returns null; a null body would throw here and be handled by the
            // Throwable branch.
            if (TextUtils.isEmpty(respBody.trim())) {
                return null;
            }

            response = new JSONObject(respBody);
            // The cache is written only after the body parses as JSON, and the app version code is
            // recorded beside it.
            FileUtils.writeFile(VpnUtils.getLocalFilename(context, "offline.default"), response.toString(), "UTF-8");
            pref.setCacheServerVerCode(VpnUtils.getVersionCode(context));
        } catch (AuthException e) {
            StatUtil.sendStat(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", count);
            VpnUtils.saveValidServers(context, new ArrayList<VpnServer>());
            response = null;
        } catch (Throwable e) {
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", VpnUtils.getCountryCode(context));
            params.put("url", serverUrl);
            StatAgent.onEvent(context, "vpn_x_server_api_exception", params);
            response = null;
        }

        return response;
    }

    @Override
    public String getRequestServersMethod() {
        return "/servers_list/";
    }

    @Override
    public String getPingServerMethod() {
        return "/reports/ping/";
    }

    @Override
    public String getActivateUrl() {
        return "/activate/";
    }

    @Override
    public String getRemainUrl() {
        return "/user/status/";
    }

    @Override
    public String getConnectRecordMethod() {
        return "/reports/conn/";
    }

    @Override
    public boolean isMTUTest() {
        return false;
    }

    @Override
    public boolean supportVip() {
        return true;
    }

    /**
     * The same user_id fills both mRealId and mVpnId; a missing or mistyped key throws
     * JSONException to the caller.
     */
    @Override
    public VpnUser parseActivateUser(JSONObject respJson) throws JSONException {
        VpnUser user = new VpnUser();
        user.mRealId = respJson.getInt("user_id");
        user.mVpnId = respJson.getInt("user_id");
        user.userToken = respJson.getString("token");
        return user;
    }

    @Override
    public int getScore(int failures, int delay) {
        // Only delay affects the score and failures are ignored. Zero or less gives 0, 1..2999
        // gives 3000 minus delay, and 3000 or more gives 1. For example, delay 250 scores 2750.
        return delay <= 0 ? 0 : delay < MAX_SCORE ? (MAX_SCORE - delay) : 1;
    }

    /**
     * Reads the id and token from VpnData.user rather than the user parameter. A bad position or a
     * null user throws, is caught, and returns the object filled only up to the failing key.
     */
    @Override
    public JSONObject buildSummitInfo(Context context, VpnUser user, VpnServer vpnServer, int position) {
        JSONObject jSummitInfo = new JSONObject();
        try {
            Port vpnPort = vpnServer.getTotalPorts().get(position);
            jSummitInfo.put("app_type", VpnUtils.getMetaInt(context, "app_type"));
            jSummitInfo.put("user_id", VpnData.user.mVpnId);
            jSummitInfo.put("token", VpnData.user.userToken);
            jSummitInfo.put("user_country", VpnUtils.getCountryCode(context));
            jSummitInfo.put("host", vpnServer.host);
            jSummitInfo.put("port", vpnPort.port);
            jSummitInfo.put("protocol", vpnPort.proto);
            jSummitInfo.put("app_pkg_name", context.getPackageName());
            jSummitInfo.put("version", VpnUtils.getVersionName(context));
            jSummitInfo.put("network_type", VpnUtils.getNetWorkType(context));
            jSummitInfo.put("network_name", VpnUtils.getNetworkCode(context));
            jSummitInfo.put("sys_lang", Locale.getDefault().toString());
            jSummitInfo.put("is_recommend", vpnServer.isRecommend());
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return jSummitInfo;
    }

    @Override
    public List<VpnServer> sortServers(List<VpnServer> originList) {
        // Shuffles the caller's list in place with a time-seeded Random and returns the same
        // instance, discarding any earlier order.
        Collections.shuffle(originList, new Random(System.currentTimeMillis()));
        return originList;
    }

    /**
     * Positive remaining time wins. An auto-renewing plan stays VIP for two days past expiry
     * against System.currentTimeMillis; for example, expiry T stays valid until T+172,800,000 ms.
     * A non-renewing plan gets no grace and is compared with VpnUtils UTC time.
     */
    @Override
    public boolean isVip(VipInfo info) {
        boolean isVip;
        if (info.getRemainTime() > 0) {
            isVip = true;
        } else if (info.isAutoRenewing()) {
            isVip = info.getExpireTime() + DateUtils.DAY_IN_MILLIS * 2 > System.currentTimeMillis();
        } else {
            isVip = info.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }

        return isVip;
    }

    /**
     * Same test as isVip without the remaining-time shortcut.
     */
    @Override
    public boolean isSubUser(VipInfo info) {
        boolean isSubUser;
        if (info.isAutoRenewing()) {
            isSubUser = info.getExpireTime() + DateUtils.DAY_IN_MILLIS * 2 > System.currentTimeMillis();
        } else {
            isSubUser = info.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }
        return isSubUser;
    }

    /**
     * The same name doGetServers uses for its local cache file.
     */
    @Override
    public String getFirebaseServerListConfigKey() {
        return "offline.default";
    }
}
