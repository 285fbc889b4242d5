/*
 * Records VpnListener callbacks as short strings in a list the caller supplies, so a test can
 * assert on which events came and in what order. Traffic updates are dropped, and both retry hooks
 * answer false.
 */
package co.mellevel.lib.support;

import android.content.Intent;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.VpnListener;

import java.util.List;

/**
 * A VpnListener that writes each callback into a list, for the VPN tests.
 */
public class RecordingListener implements VpnListener {
    /**
     * This is the caller's own list, not a copy, so the test reads the entries straight from it;
     * it is protected so subclasses can add entries of their own.
     */
    protected final List<String> events;

    public RecordingListener(List<String> events) {
        this.events = events;
    }

    public void onPrepared() {
        events.add("prepared");
    }

    public void onAuth(Intent intent) {
        events.add("auth");
    }

    public void onConnecting(VpnNode vpnNode) {
        events.add("connecting");
    }

    public void onConnected(VpnNode vpnNode) {
        events.add("connected");
    }

    public void onDisconnected(VpnNode vpnNode) {
        events.add("disconnected");
    }

    /**
     * The code is kept and the message is dropped, so code 3 records as "error 3".
     */
    public void onError(int errorCode, String msg) {
        events.add("error " + errorCode);
    }

    public void onTrafficUpdated(long txBytes, long rxBytes) {
    }

    public boolean tryNextPort(int port, String protocol) {
        return false;
    }

    public boolean tryNextNode(VpnNode nextNode) {
        return false;
    }
}
