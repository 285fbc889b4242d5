/*
 * Process-wide static state: the current node, and the flag pickNextNode reads to choose
 * recommended or stored selection.
 */
package free.vpn.unblock.proxy.freenetvpn.utils;

import co.mellevel.lib.VpnNode;

public class VpnNodeHolder {
    public static boolean useRecommended = true;

    private static VpnNode node;

    public static VpnNode getNode() {
        return node;
    }

    public static void setNode(VpnNode node) {
        VpnNodeHolder.node = node;
    }
}
