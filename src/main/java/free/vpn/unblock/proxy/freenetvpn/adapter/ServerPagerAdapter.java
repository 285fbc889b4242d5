/*
 * Gives a ViewPager exactly two ServerListView pages. Both are built once in the constructor and
 * reused for the adapter's lifetime. VipUtil.isHideTryFree sets the order: it swaps which page
 * gets the true flag, and getPageTitle swaps the two titles the same way. refreshAll,
 * startRefreshing and stopRefreshing pass the call on to both pages.
 */
package free.vpn.unblock.proxy.freenetvpn.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.vip.utils.VipUtil;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.listener.VpnStateListener;
import free.vpn.unblock.proxy.freenetvpn.view.ServerListView;

public class ServerPagerAdapter extends PagerAdapter {
    private ServerListView[] pages;
    private boolean hideTryFree;
    private Context context;


    public ServerPagerAdapter(Context context, VpnStateListener listener) {
        this.context = context;
        pages = new ServerListView[2];
        hideTryFree = VipUtil.isHideTryFree(context);
        if (hideTryFree) {
            pages[0] = new ServerListView(context, listener, false);
            pages[1] = new ServerListView(context, listener, true);
        } else {
            pages[0] = new ServerListView(context, listener, true);
            pages[1] = new ServerListView(context, listener, false);
        }
    }

    public void refreshAll() {
        for (ServerListView page : pages) {
            page.refresh();
        }
    }

    public void stopRefreshing() {
        for (ServerListView page : pages) {
            page.setRefreshing(false);
        }
    }

    public void startRefreshing() {
        for (ServerListView page : pages) {
            page.setRefreshing(true);
        }
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page object is its own view, so comparing identity is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same instances are added again on every call, and destroyItem only detaches them, so
        // each page keeps its state while it is off screen.
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (hideTryFree) {
            return position == 0
                    ? context.getString(R.string.server_free_server)
                    : context.getString(R.string.server_fastest);
        } else {
            return position == 0
                    ? context.getString(R.string.server_fastest)
                    : context.getString(R.string.server_free_server);
        }
    }


    /**
     * loadFirst runs only when isHideTryFree was false, which targets the page built with true and
     * titled server_fastest.
     */
    public void refreshFirstPage() {
        if (!this.hideTryFree) {
            pages[0].loadFirst();
        }
    }

}
