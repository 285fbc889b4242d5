/*
 * Callback contract for VPN lifecycle events: preparation, authorization intent, per-node connect
 * states, coded errors, traffic byte counts, and two boolean hooks offered a next port/protocol or
 * a next node.
 */
package co.mellevel.lib;

import android.content.Intent;

public interface VpnListener {
    public void onPrepared();

    public void onAuth(Intent intent);

    public void onConnecting(VpnNode vpnNode);

    public void onConnected(VpnNode vpnNode);

    public void onDisconnected(VpnNode vpnNode);

    public void onError(int errorCode, String msg);

    public void onTrafficUpdated(long txBytes, long rxBytes);

    public boolean tryNextPort(int port, String protocol);

    public boolean tryNextNode(VpnNode nextNode);
}
