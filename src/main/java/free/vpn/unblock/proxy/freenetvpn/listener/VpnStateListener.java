/*
 * Callbacks for VPN node choice, user messages and connection state changes.
 */
package free.vpn.unblock.proxy.freenetvpn.listener;

import co.mellevel.lib.VpnNode;

public interface VpnStateListener {
    public void onVipNodeClicked();
    public void onNodeSelected(VpnNode node);
    public void onMessage(String msg);
    public void onConnectionChanged(boolean isConnected);
    public void onDisconnected();
}
