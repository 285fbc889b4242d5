/*
 * Maps integer VPN error codes to fixed name strings, using a sparse array that a static
 * initializer fills once. getMessage looks up a code and returns "UNKNOWN" for any code not
 * registered, so callers can pass an unchecked value.
 */
package co.mellevel.lib;

import android.util.SparseArray;

public class VpnError {
    public static final int VPN_TRAFFIC_OUT = 1;
    public static final int VPN_SERVER_INVALID = 2;
    public static final int VPN_CONFIG_INVALID = 3;
    public static final int OS_INCOMPATIBLE = 4;
    public static final int VPN_NOT_AUTH = 5;
    public static final int VPN_NETWORK_INVALID = 6;
    public static final int FAIL_TO_AUTHORIZE = 7;//验证失败

    /**
     * Keys are the constants above and values are their own names. The map is filled only by the
     * static block below.
     */
    private static SparseArray<String> messages = new SparseArray<>();

    static {
        messages.put(VPN_TRAFFIC_OUT, "VPN_TRAFFIC_OUT");
        messages.put(VPN_SERVER_INVALID, "VPN_SERVER_INVALID");
        messages.put(VPN_CONFIG_INVALID, "VPN_CONFIG_INVALID");
        messages.put(OS_INCOMPATIBLE, "OS_INCOMPATIBLE");
        messages.put(VPN_NOT_AUTH, "VPN_NOT_AUTH");
        messages.put(VPN_NETWORK_INVALID, "VPN_NETWORK_INVALID");
        messages.put(FAIL_TO_AUTHORIZE, "FAIL_TO_AUTHORIZE");
    }

    public static String getMessage(int errorCode) {
        String msg = messages.get(errorCode);
        // Any code without an entry, such as 0 or 8, yields "UNKNOWN" rather than null.
        return msg == null ? "UNKNOWN" : msg;
    }
}
