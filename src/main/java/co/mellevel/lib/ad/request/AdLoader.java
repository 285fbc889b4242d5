/*
 * Builds and runs ad loads for one named placement. A builder collects the placement, an include
 * or exclude platform filter, the strategy, scene, VPN flag and listener. load() reads the
 * placement's ads from AdConfigManager, filters them by platform, cancels any unfinished request
 * stored for that placement in a static map, and starts and stores a new ordered or return-first
 * request. getCachedAd() instead hands back the first ad that is already ready, counting the show
 * and refilling the cache when needed. Static helpers cancel the stored request or destroy ads.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.interstitial.FbFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdLoader {
    private AdLoaderListener mAdLoaderListener;
    private boolean mVpnConnected = false;
    private LoadStrategy mLoadStrategy;
    private String mPlacementName;
    private String mLoadScene;
    private List<String> mIncludedPlatforms;
    private List<String> mExcludedPlatforms;
    private Context mContext;
    /**
     * Only applied to the request when greater than 0; the builder default of 0 leaves the
     * request's own delay in place.
     */
    private long mHomeReturnDelayMills;
    /**
     * When true, getCachedAd sends the "show expected" stat and counts a show on the ad it
     * returns.
     */
    private boolean mIsForShow;
    /**
     * At most one request per placement name, shared by every AdLoader and guarded by
     * synchronizing on the map itself in load and cancelRequest.
     */
    private static HashMap<String, BaseAdRequest> sAdRequestHashMap = new HashMap<>();

    /**
     * ORDER_FIRST maps to AdRequestOrderFirst, which tries the ads one at a time in list order.
     */
    public enum LoadStrategy {
        ORDER_FIRST, //按顺序加载
        RETURN_FIRST //按返回的先后顺序
    }

    private AdLoader(AdRequestBuilder builder) {
        this.mContext = builder.mContext;
        this.mPlacementName = builder.mPlacementName;
        this.mIncludedPlatforms = builder.mIncludedPlatforms;
        this.mExcludedPlatforms = builder.mExcludedPlatforms;
        this.mVpnConnected = builder.mVpnConnected;
        this.mLoadScene = builder.mLoadScene;
        this.mLoadStrategy = builder.mLoadStrategy;
        this.mHomeReturnDelayMills = builder.mHomeReturnDelayMills;
        this.mAdLoaderListener = builder.mAdLoaderListener;
        this.mIsForShow = builder.isForShow;
    }

    /**
     * Runs load() on a ThreadPoolManager worker and returns at once; results reach the caller only
     * through the listener.
     */
    public void loadAdAsync() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                AdLoader.this.load();
            }
        });
    }

    /**
     * Returns without calling the listener when there is no config, the placement is missing or
     * disabled, or it has no ads.
     */
    public void load() {
        HashMap<String, AdPlacementAttr> adsConfigMap = getAdsConfigMap();
        if (adsConfigMap == null || adsConfigMap.isEmpty()) return;

        AdPlacementAttr placementAdsAttr = adsConfigMap.get(mPlacementName);
        if (placementAdsAttr == null || !placementAdsAttr.isEnable()) return;

        ArrayList<BaseAd> baseAds = placementAdsAttr.getAds();
        if (baseAds.size() == 0) return;

        // Loads from several threads (loadAdAsync) take turns, so each one finds and cancels the
        // request stored before it.
        synchronized (sAdRequestHashMap) {
            BaseAdRequest oldRequest = sAdRequestHashMap.get(mPlacementName);
            if (oldRequest != null && !oldRequest.isFinish()) {
                // The listener is detached before cancelling, so a late load callback on the
                // replaced request has no listener to report to.
                oldRequest.resetAdLoaderListener(null);
                oldRequest.cancelRequest();
            }

            // If the filter removes every ad, an ORDER_FIRST request's doRequest returns at once
            // and the listener is never called.
            ArrayList<BaseAd> targetAds = getTargetAdList(baseAds);

            // The old entry is dropped here and the new request is stored only after doRequest,
            // all still under the lock.
            sAdRequestHashMap.remove(mPlacementName);
            BaseAdRequest adRequest;
            if (mLoadStrategy == LoadStrategy.ORDER_FIRST) {
                adRequest = new AdRequestOrderFirst(mContext, targetAds, mAdLoaderListener, placementAdsAttr.getReturnDelayMills());
            } else {
                adRequest = new AdRequestReturnFirst(mContext, targetAds, mAdLoaderListener, placementAdsAttr.getReturnDelayMills());
            }
            // A value of 0 or less is skipped.
            if (mHomeReturnDelayMills > 0) {
                adRequest.setHomeAdReturnDelayMills(mHomeReturnDelayMills);
            }
            adRequest.setPlacementName(mPlacementName);
            adRequest.setLoadScene(mLoadScene);
            adRequest.setVpnConnected(mVpnConnected);
            // For ORDER_FIRST this only posts the first attempt through AdSdkManager, so no ad is
            // loaded yet when the lock is released.
            adRequest.doRequest();
            sAdRequestHashMap.put(mPlacementName, adRequest);
        }

        // This stat is sent only when a listener was set, and only after the request has started.
        if (mAdLoaderListener != null) {
            sendExpectedAdStat(mContext, mPlacementName);
        }
    }

    /**
     * Config is fetched again on every call.
     */
    private HashMap<String, AdPlacementAttr> getAdsConfigMap() {
        AdConfigManager adConfigManager = AdConfigManager.getInstance(mContext,
                AdSdkManager.getFirstLaunchTime(mContext), AdSdkManager.getDefaultXmlResource());
        return adConfigManager.getAdConfigMap();
    }

    /**
     * Returns the first ad, in filtered config order, that is already ready to show, or null. No
     * request is started and the listener is not used. When mIsForShow is set, the expected stat
     * is sent before any config checks, so it is counted even when null is returned.
     */
    public BaseAd getCachedAd() {
        if (mIsForShow) {
            sendExpectedAdStat(mContext, mPlacementName);
        }
        HashMap<String, AdPlacementAttr> adsConfigMap = getAdsConfigMap();
        if (adsConfigMap == null) return null;

        AdPlacementAttr placementAdsAttr = adsConfigMap.get(mPlacementName);
        if (placementAdsAttr == null) return null;
        if (!placementAdsAttr.isEnable()) return null;

        ArrayList<BaseAd> baseAds = placementAdsAttr.getAds();
        if (baseAds.isEmpty()) return null;

        ArrayList<BaseAd> targetAds = getTargetAdList(baseAds);
        for (BaseAd baseAd : targetAds) {
            // An ad's own cached copy is checked before the ad itself.
            BaseAd cachedAd = baseAd.getCachedAd();
            if (cachedAd != null && cachedAd.isReadyToShow()) {
                if (mIsForShow) {
                    // The show is counted before the validity check, so the reload decision
                    // already includes this show.
                    cachedAd.countShowedTime();
                    if (!cachedAd.isCacheShowedTimesValid()) {
                        if (cachedAd.isAutoReload()) {
                            baseAd.setVpnConnected(mVpnConnected);
                            baseAd.setLoadScene(mLoadScene);
                            // The reload is started on the owning ad, not on the cached copy, and
                            // the cached copy is still returned to the caller.
                            baseAd.reloadToCache();
                        }
                    }

                }
                return cachedAd;
            }

            // Reached only when the ad has no ready cached copy.
            if (baseAd.isReadyToShow()) {
                if (mIsForShow) {
                    baseAd.countShowedTime();
                    if (!baseAd.isCacheShowedTimesValid()) {
                        if (baseAd.isAutoReload()) {
                            baseAd.setVpnConnected(mVpnConnected);
                            baseAd.setLoadScene(mLoadScene);
                            baseAd.reloadToCache();
                            return baseAd;
                        }
                    }
                }
                return baseAd;
            }
        }
        return null;
    }

    /**
     * Keeps config order. An include list wins over an exclude list; when neither is set, the same
     * list object passed in is returned, not a copy. Example: platforms [admob, fb, admob] with
     * include [fb] give [fb]; with exclude [fb] they give [admob, admob].
     */
    private ArrayList<BaseAd> getTargetAdList(ArrayList<BaseAd> baseAds) {
        ArrayList<BaseAd> targetAds = new ArrayList<>();
        List<String> platforms = null;
        boolean isInclude = false;
        if (mIncludedPlatforms != null && !mIncludedPlatforms.isEmpty()) {
            platforms = mIncludedPlatforms;
            isInclude = true;
        } else if (mExcludedPlatforms != null && !mExcludedPlatforms.isEmpty()) {
            platforms = mExcludedPlatforms;
            isInclude = false;
        }

        if (platforms != null) {
            for (BaseAd ad : baseAds) {
                String platform = ad.getPlatform();
                boolean isInPlatforms = false;
                for (String p : platforms) {
                    // TextUtils.equals is null-safe, so an ad with a null platform matches only a
                    // null entry in the list.
                    if (TextUtils.equals(platform, p)) {
                        isInPlatforms = true;
                        break;
                    }
                }
                if (isInclude) {
                    if (isInPlatforms) {
                        targetAds.add(ad);
                    }
                } else {
                    if (!isInPlatforms) {
                        targetAds.add(ad);
                    }
                }
            }
            return targetAds;
        }
        return baseAds;
    }

    private void sendExpectedAdStat(Context context, String placementName) {
        // Java string concatenation turns a null placement into the suffix "null".
        String event = "sdk100_show_expected_" + placementName;
        StatAgent.onEvent(context, event);
    }

    /**
     * Defaults are RETURN_FIRST, forShow true, VPN off and a home delay of 0, which load does not
     * apply.
     */
    public static class AdRequestBuilder {
        private String mPlacementName;
        private List<String> mIncludedPlatforms;
        private List<String> mExcludedPlatforms;
        private Context mContext;
        private boolean mVpnConnected = false;
        private LoadStrategy mLoadStrategy = LoadStrategy.RETURN_FIRST;
        private String mLoadScene;
        private AdLoaderListener mAdLoaderListener;
        private long mHomeReturnDelayMills;
        private boolean isForShow = true;

        public AdRequestBuilder(Context context) {
            // Only the application context is kept, so neither the loader nor its requests hold
            // the context that was passed in.
            this.mContext = context.getApplicationContext();
        }

        public AdRequestBuilder setPlacementName(String name) {
            mPlacementName = name;
            return this;
        }

        public AdRequestBuilder setIncludedPlatforms(String... platforms) {
            // An empty call leaves the current filter unchanged; a non-empty call clears the
            // exclude list, so the last non-empty include or exclude call is the one that applies.
            if (platforms.length > 0) {
                mExcludedPlatforms = null;
                mIncludedPlatforms = new ArrayList<>();
                Collections.addAll(mIncludedPlatforms, platforms);
            }
            return this;
        }

        public AdRequestBuilder setExcludedPlatforms(String... platforms) {
            // Mirrors setIncludedPlatforms: a non-empty call clears the include list.
            if (platforms.length > 0) {
                mIncludedPlatforms = null;
                mExcludedPlatforms = new ArrayList<>();
                Collections.addAll(mExcludedPlatforms, platforms);
            }
            return this;
        }

        public AdRequestBuilder setVpnConnected(boolean vpnConnected) {
            mVpnConnected = vpnConnected;
            return this;
        }

        public AdRequestBuilder setLoadScene(String scene) {
            mLoadScene = scene;
            return this;
        }

        public AdRequestBuilder setLoadStrategy(LoadStrategy loadStrategy) {
            mLoadStrategy = loadStrategy;
            return this;
        }

        public AdRequestBuilder setAdLoaderListener(AdLoaderListener listener) {
            mAdLoaderListener = listener;
            return this;
        }

        /**
         * @param forShow true ：用户可见的，对应发送stat
         */
        public AdRequestBuilder setForShow(boolean forShow) {
            isForShow = forShow;
            return this;
        }

        /**
         * @param homeReturnDelayMills home is special deal
         */
        public AdRequestBuilder setHomeReturnDelayMills(long homeReturnDelayMills) {
            this.mHomeReturnDelayMills = homeReturnDelayMills;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /**
     * Unlike load, the listener stays attached and the entry stays in the map; an
     * AdRequestOrderFirst marked this way ignores later callbacks, so its listener hears nothing
     * more.
     */
    public static void cancelRequest(String placementName) {
        synchronized (sAdRequestHashMap) {
            BaseAdRequest baseAdRequest = sAdRequestHashMap.get(placementName);
            if (baseAdRequest != null && !baseAdRequest.isFinish()) {
                baseAdRequest.cancelRequest();
            }
        }
    }

    /**
     * Reads the placement's full, unfiltered ad list and calls destory on each BaseNativeAd in it;
     * the request map is not touched.
     */
    public static void destroyPlacementAd(Context context, String placementName) {
        AdConfigManager adConfigManager = AdConfigManager.getInstance(context,
                AdSdkManager.getFirstLaunchTime(context), AdSdkManager.getDefaultXmlResource());
        HashMap<String, AdPlacementAttr> adsConfigMap = adConfigManager.getAdConfigMap();

        if (adsConfigMap == null || adsConfigMap.isEmpty()) return;

        AdPlacementAttr placementAdsAttr = adsConfigMap.get(placementName);
        if (placementAdsAttr == null) return;

        ArrayList<BaseAd> baseAds = placementAdsAttr.getAds();
        if (baseAds.isEmpty()) return;

        for (BaseAd baseAd : baseAds) {
            if (baseAd instanceof BaseNativeAd) ((BaseNativeAd) baseAd).destory();
        }
    }

    /**
     * Only these two ad types are destroyed; any other type is left as it is.
     */
    public static void destroyAd(BaseAd ad) {
        if (ad instanceof AdmobAdvancedNativeAd) {
            ((AdmobAdvancedNativeAd) ad).destroy(true);
        } else if (ad instanceof FbFullAd) {
            ((FbFullAd) ad).destroy();
        }
    }
}
