/*
 * Wraps ServerListLayout for one pager page; refresh and loadFirst both only call reloadServers,
 * so they reload in the same way.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;

import free.vpn.unblock.proxy.freenetvpn.listener.VpnStateListener;

/**
 * One page of the server pager: the pull-to-refresh list of ServerListLayout.
 */
public class ServerListView extends ServerListLayout {

    public ServerListView(Context context, VpnStateListener l, boolean vip) {
        super(context, l, vip);
    }

    public void refresh() {
        reloadServers();
    }

    /**
     * Reloads the first (VIP) page, e.g. after a purchase changed the user's VIP state.
     */
    public void loadFirst() {
        reloadServers();
    }
}
