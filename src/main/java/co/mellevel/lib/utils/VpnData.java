package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The VPN SDK's state held in memory: the user, the checked servers and their groupings.
 */
public class VpnData {
    public static VpnUser user;
    public static List<VpnServer> validServers = new ArrayList<>();
    public static List<VpnServer> visibleServers = new ArrayList<>();
    public static List<VpnServer> sFreeRecommendNodes = new ArrayList<>();
    public static List<VpnServer> sVipRecommendNodes = new ArrayList<>();
    public static Map<String, List<VpnNode>> groupedFreeNodes = new HashMap<>();
    public static Map<String, List<VpnNode>> groupedVipNodes = new HashMap<>();
    public static Set<String> allCountries = new HashSet<>();
    public static Set<String> sInvalidHostSet = new HashSet<>();
    public static VpnServer testServer;
    /**
     * Set by HttpsClient when a request was redirected (a captive portal), cleared by an answer.
     */
    public static boolean isInvalidNet;

    public static boolean isVipUser() {
        return user != null && user.isVip();
    }

    public static boolean isServerValid() {
        return validServers != null && !validServers.isEmpty();
    }

    public static long getRemainBytes() {
        return user == null ? 0 : user.getRemainBytes();
    }

    /**
     * The billing-available flag BillingAgent stores from its setup result (true until set).
     */
    public static boolean isBillingSupported() {
        VpnAgent agent = VpnAgent.getInstance();
        return agent == null || agent.getContext().getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                .getBoolean("is_billing_available", true);
    }

    public static void setTestServer(String ip, int port, String proto, String key, int delay) {
        VpnServer server = new VpnServer();
        server.host = ip;
        server.flag = "US";
        server.country = "US";
        server.area = "";
        server.delay = delay;
        server.priorPorts.add(new PriorPort(key, 0, ip, proto, port));
        testServer = server;
    }
}
