/*
 * Overrides server-list fetching, scoring, summit info, sorting and the VIP checks, and keeps the
 * inherited methods for the rest. getServersFromApi walks the normal API hosts through
 * UrlGenerator and sends a request whose nonce is shared by the auth token and the body.
 * sortServers orders by each server's score field through VpnServer.compareTo, highest first.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Default helper: RobotHelper's API paths, but server lists are asked for without a VPN account,
 * servers are ranked by score, and there is no VIP.
 */
public class MasterHelper extends RobotHelper {

    /**
     * Tries each normal API host once; null when none answers with a JSON object.
     */
    @Override
    public JSONObject getServersFromApi(Context context, String serverUrl, long count) {
        // At least one attempt runs even when no host is known. For example, with three hosts the
        // first attempt uses the passed url, and the next two each advance UrlGenerator first.
        for (int i = 0; i < Math.max(1, UrlGenerator.getNorServerSize()); i++) {
            if (i > 0) {
                UrlGenerator.moveNextServer();
                serverUrl = UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT);
            }
            try {
                // The nonce is a number from 0 to 9999999, and the same value goes into the token
                // and the request body.
                String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
                String token = VpnUtils.generateHeaderToken(context, nonce);
                // An invalid token ends the lookup at once; the remaining hosts are not tried.
                if (VpnUtils.INVALID_TOKEN.equals(token)) {
                    return null;
                }
                JSONObject requestData = new JSONObject();
                requestData.put("app_type", ProductTypeManager.getAppType().intValue());
                // Without a known user, the literal string "null" is sent, not a JSON null.
                requestData.put("user_id", VpnData.user == null ? "null" : VpnData.user.mVpnId);
                requestData.put("app_package_name", context.getPackageName());
                requestData.put("app_ver_code", String.valueOf(VpnUtils.getVersionCode(context)));
                requestData.put("app_ver_name", VpnUtils.getVersionName(context));
                requestData.put("nonce", nonce);
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Auth-Token", token);
                headers.put("Accept-Encoding", "gzip");
                String respBody = HttpsClient.getInstance().post(serverUrl, headers, requestData);
                // A blank body falls through to the next host; a null body throws here and is
                // caught below, with the same result.
                if (!TextUtils.isEmpty(respBody.trim())) {
                    return new JSONObject(respBody);
                }
            } catch (Throwable e) {
                // Any failure, parse errors included, is only logged, and the loop tries the next
                // host.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean supportVip() {
        return false;
    }

    @Override
    public int getScore(int failures, int delay) {
        // Reachable servers get MAX_SCORE minus the delay, floored at 1, so even the slowest one
        // ranks above an unreachable 0. For example, delays of 80 and 120 give scores 40 apart
        // while both stay under MAX_SCORE.
        return delay <= 0 ? 0 : delay < MAX_SCORE ? (MAX_SCORE - delay) : 1;
    }

    @Override
    public JSONObject buildSummitInfo(Context context, VpnUser user, VpnServer vpnServer, int position) {
        JSONObject jSummitInfo = new JSONObject();
        try {
            // position indexes the combined port list (prior, default, extra). An out-of-range
            // value throws here, before any field is put, so the result is an empty object.
            Port vpnPort = vpnServer.getTotalPorts().get(position);
            jSummitInfo.put("app_type", VpnUtils.getMetaInt(context, "app_type"));
            jSummitInfo.put("user_id", user.mVpnId);
            jSummitInfo.put("token", user.userToken);
            jSummitInfo.put("user_country", VpnUtils.getCountryCode(context));
            jSummitInfo.put("host", vpnServer.host);
            jSummitInfo.put("port", vpnPort.port);
            jSummitInfo.put("protocol", vpnPort.proto);
            jSummitInfo.put("app_pkg_name", context.getPackageName());
            jSummitInfo.put("version", VpnUtils.getVersionName(context));
            jSummitInfo.put("network_type", VpnUtils.getNetWorkType(context));
            jSummitInfo.put("sys_lang", Locale.getDefault().toString());
        } catch (Throwable tr) {
            // Errors are only logged, and whatever fields were put before the failure are still
            // returned; a null user, for example, leaves only app_type.
            tr.printStackTrace();
        }
        return jSummitInfo;
    }

    @Override
    public List<VpnServer> sortServers(List<VpnServer> originList) {
        // Sorts the caller's list in place; Collections.sort is stable, so servers with equal
        // scores keep their order.
        Collections.sort(originList);
        return originList;
    }

    @Override
    public boolean isVip(VipInfo info) {
        // Either a positive remaining time or an unexpired subscription makes a VIP.
        return info.getRemainTime() > 0 || isSubUser(info);
    }

    @Override
    public boolean isSubUser(VipInfo info) {
        // The expiry is compared with the current UTC time in milliseconds, so both must use the
        // same unit.
        return info.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
    }

    @Override
    public String getFirebaseServerListConfigKey() {
        return "server_list.json";
    }
}
