/*
 * Supplies a ListView with VPN servers from either the VIP group or the free group. refresh
 * rebuilds the node list, with a fastest-server header row first and the recommended nodes after
 * it, and reloads the stored selection from AppPreferences. bindView uses the list and the stored
 * selection to set each row's text, flag, signal icon and highlight. getCount returns 0 until
 * refresh first runs, because nodes starts as null.
 */
package free.vpn.unblock.proxy.freenetvpn.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;
import free.vpn.unblock.proxy.freenetvpn.utils.VpnNodeHolder;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends BaseAdapter {
    public static final String TAG = ServerListAdapter.class.getSimpleName();
    private Context context;
    private List<VpnNode> nodes;
    private LayoutInflater inflater;
    /**
     * Selects which group the list holds and which VpnAgent query buildNodes uses; a false value
     * gives the free nodes.
     */
    private boolean vip;
    /**
     * Whether the current user is VIP; set in the constructor and read again on each refresh.
     */
    private boolean vipUser;
    /**
     * Indexed by a node's signal value, so getSignal() must be between 0 and 4 for rows that use
     * it. Index 4 also serves the header row and VIP rows shown to non-VIP users.
     */
    private Drawable[] signalIcons;
    /**
     * The last checked server read from preferences; rows are compared against these three values
     * to decide which one to highlight.
     */
    private String cachedFlag;
    private String cachedArea;
    private boolean cachedVip;


    public ServerListAdapter(Context context, boolean vip) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.vip = vip;
        this.vipUser = VpnData.isVipUser();

        signalIcons = new Drawable[5];
        signalIcons[0] = context.getResources().getDrawable(R.drawable.server_signal_full);
        signalIcons[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
        signalIcons[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
        signalIcons[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
        signalIcons[4] = context.getResources().getDrawable(R.drawable.server_signal_4);
    }


    public void refresh() {
        vipUser = VpnData.isVipUser();
        nodes = buildNodes();
        // The selection is reloaded before notifyDataSetChanged so that redrawn rows highlight the
        // current choice.
        loadCacheState();

        notifyDataSetChanged();
    }

    public List<VpnNode> getNodes() {
        return nodes;
    }

    private void loadCacheState() {
        AppPreferences pref = AppPreferences.getInstance();
        cachedFlag = pref.getCheckedCountry();
        cachedArea = pref.getCheckedArea();
        cachedVip = pref.isCheckedVip();
    }

    private List<VpnNode> buildNodes() {
        List<VpnNode> list = new ArrayList<>();

        //默认的快速选择服务器
        VpnNode fastest = new VpnNode();
        // A synthetic header row for the fastest server. It carries this list's vip flag, score
        // 3001 and signal 4, and bindView recognizes it by TYPE_HEADER.
        fastest.setVip(vip);
        fastest.setScore(3001);
        fastest.setSignal(4);
        fastest.setType(VpnNode.TYPE_HEADER);
        list.add(fastest);

        if (vip) {
            List<VpnNode> vipNodes = VpnAgent.getInstance().getGroupedRecommendedVipNodes(true);

            // Nodes whose area contains "Netflix" move to the top. Non-VIP users see all of them
            // moved, while VIP users get only those with nonzero signal moved. For a VIP user, [A,
            // NetflixB(signal 0), NetflixC(signal 2)] becomes [NetflixC, A, NetflixB].
            List<VpnNode> nflixList = new ArrayList<>();
            boolean vipUser = VpnData.isVipUser();
            for (VpnNode node : vipNodes) {
                if (node.getArea().contains("Netflix")) {
                    if (!vipUser) {
                        nflixList.add(node);
                    } else {
                        if (node.getSignal() != 0) {
                            nflixList.add(node);
                        }
                    }
                }
            }
            // Removing before inserting at index 0 moves the nodes instead of listing them twice.
            vipNodes.removeAll(nflixList);

            //将nflix的服务器提到最前面
            vipNodes.addAll(0, nflixList);
            list.addAll(vipNodes);
        } else {
            list.addAll(VpnAgent.getInstance().getGroupedRecommendedFreeNodes(true));
        }

        return list;
    }

    @Override
    public int getCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnNode node = nodes.get(position);
        if (node == null) return null;

        return bindView(node, convertView);
    }


    private View bindView(VpnNode node, View convertView) {
        ViewHolder holder;

        // A new row inflates the layout once and keeps its child views in a ViewHolder tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_network_server_item, null);
            holder.countryTv = convertView.findViewById(R.id.server_item_country_tv);
            holder.areaTv = convertView.findViewById(R.id.server_item_area_tv);
            holder.signalIv = convertView.findViewById(R.id.server_item_signal_iv);
            holder.flagIv = convertView.findViewById(R.id.server_item_flag_iv);
            holder.vipTv = convertView.findViewById(R.id.server_vip_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (node.isVip()) {
            holder.vipTv.setVisibility(View.VISIBLE);
        } else {
            holder.vipTv.setVisibility(View.GONE);
        }

        if (node.type == VpnNode.TYPE_HEADER) {
            holder.countryTv.setText(context.getString(R.string.select_fastest_server));
            holder.flagIv.setImageResource(R.drawable.ic_status_server);
            holder.areaTv.setVisibility(View.GONE);
            holder.signalIv.setImageDrawable(signalIcons[4]);
            // The header is highlighted only in recommended mode, and only when the stored
            // selection belongs to this list's group.
            if (VpnNodeHolder.useRecommended && vip == this.cachedVip) {
                convertView.setBackgroundResource(R.color.color_gray_light);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_network_item);
            }
        } else {
            holder.countryTv.setText(node.getCountry());
            if (TextUtils.isEmpty(node.getArea())) {
                holder.areaTv.setVisibility(View.GONE);
            } else {
                holder.areaTv.setText(node.getArea());
                holder.areaTv.setVisibility(View.VISIBLE);
            }

            // A flag that fails to load is only logged, so a recycled row may keep the flag it
            // showed before.
            try {
                holder.flagIv.setImageDrawable(AppUtils.loadFlagDrawable(context, node.getFlag()));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // On the VIP list, a non-VIP user sees the full index-4 icon on every row instead of
            // the node's real signal.
            if (vip && !vipUser) {
                holder.signalIv.setImageDrawable(signalIcons[4]);
            } else {
                holder.signalIv.setImageDrawable(signalIcons[node.getSignal()]);
            }

            // Only the row that matches the stored node is highlighted, and only outside
            // recommended mode. The background is set in both branches because row views are
            // recycled.
            if (VpnNodeHolder.useRecommended || !matchesCachedNode(node)) {
                convertView.setBackgroundResource(R.drawable.selector_network_item);
            } else {
                convertView.setBackgroundResource(R.color.color_gray_light);
            }
        }

        return convertView;
    }

    /**
     * A match needs the same VIP flag, equal non-empty flags, and equal areas, with both strings
     * compared ignoring case. An empty stored flag matches no row, and getArea() must not be null.
     */
    private boolean matchesCachedNode(VpnNode node) {
        return node != null
                && node.isVip() == cachedVip
                && !TextUtils.isEmpty(cachedFlag)
                && !TextUtils.isEmpty(node.getFlag()) && node.getFlag().equalsIgnoreCase(cachedFlag)
                && node.getArea().equalsIgnoreCase(cachedArea);
    }

    private static class ViewHolder {
        TextView countryTv;
        TextView areaTv;
        ImageView signalIv;
        ImageView flagIv;
        TextView vipTv;
    }
}
