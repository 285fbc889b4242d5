/*
 * Base for ad requests: it holds settings that requests copy onto their ads (home return delay,
 * VPN flag, load scene) and a static, per-placement throttled statistic sent when a request ends
 * with no ad. Subclasses supply the loading logic through the abstract methods.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;

import co.mellevel.lib.ad.base.AdConstant;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseAdRequest {
    private static final Map<String, Long> statTimeMap = new HashMap<>();

    /**
     * Synchronized on the shared map, so at most one report per placement is sent within
     * AdConstant.AD_STAT_INTERVAL across all requests. Each ad is tagged loading, cache_expired or
     * error, checked in that order, so a loading ad with an expired cache counts as loading.
     */
    public static void sendNoAdStat(Context context, String placement, ArrayList<BaseAd> adList) {
        synchronized (statTimeMap) {
            Long lastStatTime = statTimeMap.get(placement + "_no_ad_show");
            if (lastStatTime == null || System.currentTimeMillis() - lastStatTime > AdConstant.AD_STAT_INTERVAL) {
                for (BaseAd ad : adList) {
                    if (ad.isLoading()) {
                        Util.statAd(context, "sdk100_no_ad_show_", placement, ad.getPlatform(), "loading");
                    } else if (ad.isAdCachedExpired()) {
                        Util.statAd(context, "sdk100_no_ad_show_", placement, ad.getPlatform(), "cache_expired");
                    } else {
                        Util.statAd(context, "sdk100_no_ad_show_", placement, ad.getPlatform(), "error");
                    }
                }
                statTimeMap.put(placement + "_no_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * -1 until setHomeAdReturnDelayMills is called; AdRequestReturnFirst uses it as the post delay
     * for HomeNativeAd results.
     */
    private long mHoneReturnDelayMills = -1;
    protected boolean mVpnConnected = false;

    public void setHomeAdReturnDelayMills(long delayMills) {
        this.mHoneReturnDelayMills = delayMills;
    }

    public long getHomeAdReturnDelayMills() {
        return mHoneReturnDelayMills;
    }

    public void setVpnConnected(boolean isVpnConnected) {
        mVpnConnected = isVpnConnected;
    }

    protected String mLoadScene;
    public void setLoadScene(String scene) {
        mLoadScene = scene;
    }

    public abstract void doRequest();

    protected abstract boolean hasNextSubTask();

    protected abstract int getCurrentSubTaskIndex();

    public abstract void cancelRequest();

    public abstract void resetAdLoaderListener(AdLoaderListener adLoaderListener);

    public abstract boolean isFinish();

    public abstract void setPlacementName(String name);

    protected abstract int getSubTaskCount();
}
