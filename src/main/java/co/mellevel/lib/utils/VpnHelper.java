package co.mellevel.lib.utils;

import android.content.Context;

/**
 * Broadcast and bind action names of the VPN SDK, "<package>.vpnsdk.<name>".
 */
public class VpnHelper {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getVpnStatusBroadcastAction() {
        return VpnUtils.getAction(sContext, "vpn_status");
    }

    public static String getVpnTrafficBroadcastAction() {
        return VpnUtils.getAction(sContext, "vpn_traffic");
    }

    public static String getActivateStatusAction() {
        return VpnUtils.getAction(sContext, "activate_status");
    }

    public static String getBindServiceAction() {
        return VpnUtils.getAction(sContext, "bind_service");
    }
}
