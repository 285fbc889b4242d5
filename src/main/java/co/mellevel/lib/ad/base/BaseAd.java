/*
 * Abstract base for one ad on one platform. Subclasses load and show it, while this class keeps
 * placement, load scene, VPN state, listener and cache bookkeeping and sends statistics events.
 * isReadyToShow needs three things: the cache period has not passed since mLoadedTimeStamp, the
 * subclass reports the ad loaded, and the show count is below its limit. Subclasses must set
 * mLoadedTimeStamp and call countShowedTime and resetShowedTime for these limits to take effect.
 * The stat helpers pass the context field, which this class never assigns, so a subclass must set
 * it.
 */
package co.mellevel.lib.ad.base;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.interstitial.AdmobFullAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseAd {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes.
     */
    protected static final long FB_CACHE_EXPIRATION = 30 * 60 * 1000L;
    /**
     * Default number of times one loaded ad may be shown before isCacheShowedTimesValid turns
     * false.
     */
    protected static final int AD_CACHE_SHOW_TIME_DEFAULT = 2;
    protected Context context;

    protected String loadScene;

    /**
     * Assigned only through setCacheAd, which is open to subclasses.
     */
    private BaseAd mCacheAd;
    public BaseAdListener adListener;

    // minute of ad could be cached,
    private int mCacheMinute = 0;

    // ad loaded time stamp
    public long mLoadedTimeStamp = 0;

    // ad current is auto reloading when show
    private boolean mIsAutoReload;

    /**
     * Starts at 2. setMaxCacheShowTimes can only replace it with a positive value.
     */
    private int mMaxCacheShowTimes = AD_CACHE_SHOW_TIME_DEFAULT;
    private int mShowedTime = 0;

    protected boolean vpnConnected = false;
    private String placementName;

    protected long startLoadTimeStamp;

    //广告位
    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    /**
     * get current ad platform
     */
    public abstract String getPlatform();

    /**
     * get ad id
     */

    public abstract String getAdId();

    /**
     * whether ad is loading
     */
    public abstract boolean isLoading();

    /**
     * whether ad is loaded with content and ready to render
     */
    public abstract boolean isLoaded();

    /**
     * load an ad
     */
    public abstract void load();

    /**
     * try again if failed
     */
    public abstract void reload();

    /**
     * 重新尝试自动加载此广告，用于实现广告缓存
     */
    public abstract void reloadToCache();

    /**
     * when a load request successes, use this method to show the ad.
     */
    public abstract boolean show();

    public long getCachePeriodInMills() {
        // Example: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms, and 0 minutes gives 0, which
        // disables expiry.
        return mCacheMinute * 60 * 1000L;
    }

    public void setCachePeriodInMinute(int minutes) {
        mCacheMinute = minutes;
    }

    public BaseAd getCachedAd() {
        return mCacheAd;
    }

    public void setVpnConnected(boolean connected) {
        vpnConnected = connected;
    }

    protected boolean isVpnConnected() {
        return vpnConnected;
    }

    public void setLoadScene(String loadScene) {
        this.loadScene = loadScene;
    }

    protected String getLoadScene() {
        return loadScene;
    }

    public boolean isAutoReload() {

        return mIsAutoReload;
    }

    public void setAutoReload(boolean mIsAutoReload) {
        this.mIsAutoReload = mIsAutoReload;
    }

    public BaseAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(BaseAdListener adListener) {
        this.adListener = adListener;
    }

    protected void setCacheAd(BaseAd cacheAd) {
        mCacheAd = cacheAd;
    }

    protected void onCloseStat(BaseAd ad) {
        // Util.statAd receives the event prefix, the ad's placement and its platform.
        Util.statAd(context, "sdk100_close_", ad.placementName, ad.getPlatform());
    }

    protected void onClickStat(BaseAd ad) {
        Util.statAd(context, "sdk100_click_", ad.placementName, ad.getPlatform());
    }

    protected void onLoadedStat(BaseAd ad, long usedTime) {
        // Stays null unless a timed load comes from one of the listed countries, and in that case
        // no load-time breakdown is attached.
        Map<String, String> dimensions = null;
        // A usedTime of -1 skips the timing breakdown completely.
        if (usedTime != -1) {
            String[] countryCodes = new String[]{"SA", "US", "UA", "IN", "ID", "AE", "TR", "MY"};
            String countryCode = Util.getCountryCode(context);
            // IR is not in the list above, so IR loads are bucketed only for AdmobFullAd. Other ad
            // types from IR get no dimensions.
            if (TextUtils.equals(countryCode, "IR") && this instanceof AdmobFullAd) {
                //只统计IR的AdmobFullAd的加载时长
                dimensions = new HashMap<>();
                // Example: an IR AdmobFullAd loaded in 2,500 ms adds "<platform>/IR" with the
                // value "<=3s".
                dimensions.put(getPlatform() + "/" + "IR", formatUsedTime(usedTime));
            } else {
                // The first matching code wins. A country outside the list leaves dimensions null.
                for (String code : countryCodes) {
                    //只统计设定的几个国家的
                    if (TextUtils.equals(code, countryCode)) {
                        dimensions = new HashMap<>();
                        dimensions.put(getPlatform() + "/" + code, formatUsedTime(usedTime));
                        break;
                    }
                }
            }
        }
        // Reported on every load, whatever the country or timing.
        Util.reportAdLoadedStat(this.context);
        Util.statAd(context, "sdk100_loaded_", ad.placementName, ad.getPlatform(), dimensions);
    }

    /**
     * Upper bounds are inclusive. For example, 1000 gives "<=1s", 1001 gives "<=2s", 5000 gives
     * "<=6s" and 9001 gives ">9s".
     */
    private String formatUsedTime(long usedTime) {
        String stat;
        if (usedTime <= 1000) {
            stat = "<=1s";
        } else if (usedTime <= 2000) {
            stat = "<=2s";
        } else if (usedTime <= 3000) {
            stat = "<=3s";
        } else if (usedTime <= 4000) {
            stat = "<=4s";
        } else if (usedTime <= 6000) {
            stat = "<=6s";
        } else if (usedTime <= 9000) {
            stat = "<=9s";
        } else {
            stat = ">9s";
        }

        return stat;
    }

    protected void onLoadErrorStat(BaseAd ad, int errorCode) {
        // The error code is passed through to the stat call unchanged.
        Util.statAd(context, "sdk100_loadFail_", ad.placementName, ad.getPlatform(), errorCode);
    }

    protected void onAdDisplayedStat(BaseAd ad, Map<String, String> dimensions) {
        // Every display also counts toward one aggregate event, in addition to the per-placement
        // event below.
        StatAgent.onEvent(context, "sdk100_ad_show_all");
        Util.statAd(context, "sdk100_show_", ad.placementName, ad.getPlatform(), dimensions);
    }

    protected void onAdDisplayedStat(BaseAd ad) {
        onAdDisplayedStat(ad, null);
    }

    public boolean isAdCachedExpired() {
        long minuteInMills = getCachePeriodInMills();

        // Expired only when the period is positive, a load time is recorded and elapsed time is
        // strictly greater. Example: a 30-minute period with a load 31 minutes ago is expired, and
        // at exactly 30 minutes it is not.
        return minuteInMills > 0
                && (mLoadedTimeStamp > 0 && System.currentTimeMillis() - mLoadedTimeStamp > minuteInMills);
    }

    public boolean isCacheShowedTimesValid() {
        // With the default limit of 2, this is true after 0 or 1 shows and false after 2.
        return mShowedTime < getMaxCacheShowTimes();
    }

    public void setMaxCacheShowTimes(int max) {
        // Zero or negative values are ignored, and the previous limit stays.
        if (max > 0) {
            mMaxCacheShowTimes = max;
        }
    }

    public int getMaxCacheShowTimes() {
        return mMaxCacheShowTimes;
    }

    public boolean isReadyToShow() {
        // All three checks must pass. An expired, unloaded or over-shown ad is not ready.
        return !isAdCachedExpired() && isLoaded() && isCacheShowedTimesValid();
    }

    public void countShowedTime() {
        // Never called by this class. Callers must count each show, or the show limit has no
        // effect.
        mShowedTime++;
    }

    public void resetShowedTime() {
        mShowedTime = 0;
    }

    @Override
    public String toString() {
        // The getters run here, so subclass getPlatform and getAdId must be usable whenever this
        // is logged.
        return getPlacementName()
                + " / "
                + getPlatform()
                + " / id="
                + getAdId()
                + " / cache_minute="
                + mCacheMinute
                + "／ cache_show_time: " + mMaxCacheShowTimes
                + "/ showed_times: " + mShowedTime;
    }
}
