/*
 * Contract for behaviour that differs per product. HelperFactory returns one implementation for
 * the app type, and callers reach server lookup, API paths, scoring, summit info and VIP rules
 * through it without knowing the product.
 */
package co.mellevel.lib.helper;

import android.content.Context;

import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-product rules of the VPN SDK: API paths, server-list request, scoring and VIP checks.
 */
public interface AppHelper {
    /**
     * MasterHelper's version returns null when no host answers.
     */
    JSONObject getServersFromApi(Context context, String serverUrl, long count);

    String getRequestServersMethod();

    String getPingServerMethod();

    String getActivateUrl();

    String getRemainUrl();

    String getConnectRecordMethod();

    boolean isMTUTest();

    boolean supportVip();

    VpnUser parseActivateUser(JSONObject respJson) throws JSONException;

    /**
     * Only the second value is scored: 0 or less means unreachable.
     */
    int getScore(int failures, int delay);

    JSONObject buildSummitInfo(Context context, VpnUser user, VpnServer vpnServer, int position);

    /**
     * MasterHelper sorts the given list in place and returns that same list.
     */
    List<VpnServer> sortServers(List<VpnServer> originList);

    boolean isVip(VipInfo info);

    boolean isSubUser(VipInfo info);

    String getFirebaseServerListConfigKey();
}
