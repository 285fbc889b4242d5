/*
 * Adapts AdMob's rewarded video to BaseAd, and this class is itself the SDK's
 * RewardedVideoAdListener. load requests a video through the SDK object obtained from MobileAds
 * and records a start stat. The SDK then calls back here, and the class forwards load, reward and
 * close to a RewardVideoHelperListener, sending stats through sendStat. After a reward or a close,
 * and only when a helper listener is set, it destroys the SDK object and loads again. isLoading
 * always returns false, so the loading state is not tracked.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.StatAgent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.HashMap;
import java.util.Map;

public class AdmobRewardVideoAd extends BaseAd implements RewardedVideoAdListener {

    /**
     * This class calls onAdLoaded, onReward and onRewardVideoClosed from the matching SDK
     * callbacks.
     */
    public interface RewardVideoHelperListener{
        void onReward();
        void onPlayBtnClicked(AdmobRewardVideoAd ad);
        void onRewardVideoClosed();
        void onAdLoaded(BaseAd ad);
    }

    private RewardedVideoAd mRewardedVideoAd;
    private boolean isLoading = false;

    private final String mAdId;

    /**
     * Event names given to sendStat; this class sends only the load-start and load-success events.
     */
    public static final String STAT_KEY_LOAD_START = "earn_load_start";
    public static final String STAT_KEY_LOAD_SUCC = "earn_load_succ";
    public static final String STAT_KEY_SHOW_EXPECTED = "earn_show_expected";
    public static final String STAT_KEY_SHOW_CLICK = "earn_show_click";
    public static final String STAT_KEY_SHOW_SUCC = "earn_show_succ";
    public static final String STAT_KEY_GET_VIP = "";

    private RewardVideoHelperListener mRewardVideoHelperListener;

    public void setRewardVideoListener(RewardVideoHelperListener rewardVideoHelperListener) {
        mRewardVideoHelperListener = rewardVideoHelperListener;
    }

    public AdmobRewardVideoAd(Context context, String adId) {
        this.context = context;

        mAdId = adId;
        init();
    }

    /**
     * Fetches the SDK object from MobileAds and registers this ad as its listener; reload repeats
     * both steps.
     */
    private void init() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
    }

    @Override
    public String getPlatform() {
        return null;
    }

    @Override
    public String getAdId() {
        return mAdId;
    }

    @Override
    public void load() {
        setMaxCacheShowTimes(1);
        resetShowedTime();

        mRewardedVideoAd.loadAd(getAdId(), new AdRequest.Builder().build());
        sendStat(STAT_KEY_LOAD_START, null, null);
    }

    @Override
    public boolean show() {
        boolean hasShowed = false;
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
            hasShowed = true;
        }
        return hasShowed;
    }

    @Override
    public boolean isLoaded() {
        return mRewardedVideoAd != null && mRewardedVideoAd.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void reload() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        load();
        sendStat(STAT_KEY_LOAD_START, null, null);
    }

    @Override
    public void reloadToCache() {
        // onAdLoaded stores the new ad as this ad's cache. The new ad takes over the shared SDK
        // listener, so reward and close, which may still come from this ad's video, go on to this
        // ad's listener.
        AdmobRewardVideoAd cacheAd = new AdmobRewardVideoAd(context,mAdId);
        cacheAd.setRewardVideoListener(new RewardVideoHelperListener() {
            @Override
            public void onReward() {
                if (mRewardVideoHelperListener != null) {
                    mRewardVideoHelperListener.onReward();
                }
            }

            @Override
            public void onRewardVideoClosed() {
                if (mRewardVideoHelperListener != null) {
                    mRewardVideoHelperListener.onRewardVideoClosed();
                }
            }

            @Override
            public void onPlayBtnClicked(AdmobRewardVideoAd ad) {

            }

            @Override
            public void onAdLoaded(BaseAd ad) {
                AdmobRewardVideoAd.this.setCacheAd(ad);
            }
        });
        cacheAd.load();

    }

    /**
     * Frees the SDK object with this ad's context; reload gets a new one from MobileAds before
     * loading again.
     */
    public void destroy() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(context);
        }
    }

    /**
     * The map always carries adplatform=Admob, and the extra pair is added only when both key and
     * value are non-null. For example, sendStat(STAT_KEY_LOAD_SUCC, null, null) sends just the
     * platform entry.
     */
    public void sendStat(String event, String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put("adplatform", "Admob");
        if (key != null && value != null)
            map.put(key, value);
        StatAgent.onEvent(context, event, map);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (mRewardVideoHelperListener!=null){
            mRewardVideoHelperListener.onAdLoaded(this);
        }
        sendStat(STAT_KEY_LOAD_SUCC, null, null);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (mRewardVideoHelperListener!=null){
            mRewardVideoHelperListener.onRewardVideoClosed();
            destroy();
            reload();
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (mRewardVideoHelperListener!=null){
            mRewardVideoHelperListener.onReward();

            destroy();
            reload();

        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }
}
