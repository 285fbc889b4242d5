/*
 * Wraps a ListView of VPN nodes in a pull-to-refresh container that is built entirely in code. The
 * adapter owns the node list: the count and list returned here come straight from it, and
 * reloadServers asks it to refresh. A pull-down only sends the "pull_down" message to the
 * listener, and this class never calls setRefreshing itself. A tapped row is reported as a VIP
 * node, rejected with a toast when it has no signal, or passed to onNodeSelected.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.adapter.ServerListAdapter;
import free.vpn.unblock.proxy.freenetvpn.listener.VpnStateListener;
import free.vpn.unblock.proxy.freenetvpn.utils.ToastUtils;

import java.util.List;

public class ServerListLayout extends SwipeRefreshLayout {
    private VpnStateListener callback;
    private ListView listView;
    private ServerListAdapter adapter;
    private Context context;

    public ServerListLayout(Context context, VpnStateListener l, boolean vip) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.white));
        this.context = context;
        callback = l;

        listView = new ListView(getContext());
        // The vip flag is handed to the adapter unchanged.
        adapter = new ServerListAdapter(context, vip);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        // Both listener fields are initialized before the constructor body runs, so they are
        // non-null here.
        listView.setOnItemClickListener(itemClickListener);
        addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setOnRefreshListener(refreshListener);
    }

    public int getServerCount() {
        return adapter.getCount();
    }

    public List<VpnNode> getServers() {
        return adapter.getNodes();
    }

    public void reloadServers() {
        adapter.refresh();
    }

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (callback != null) {
                callback.onMessage("pull_down");
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores positions that fall outside the adapter's rows.
            if (position < 0 || position >= adapter.getCount()) return;

            VpnNode vpnNode = (VpnNode) adapter.getItem(position);
            // A VIP node picked by a non-VIP user is reported through onVipNodeClicked instead of
            // being selected. With no callback it falls through to the signal check.
            if (vpnNode.isVip() && !VpnData.isVipUser() && callback != null) {
                callback.onVipNodeClicked();
                return;
            }
            // A node with a signal of zero or below is treated as unreachable: the user is told to
            // refresh and nothing is selected.
            if (vpnNode.getSignal() <= 0) {
                ToastUtils.showLongToast(context, R.string.network_notify_refresh);
                return;
            }
            if (callback != null) {
                callback.onNodeSelected(vpnNode);
            }
        }
    };
}
