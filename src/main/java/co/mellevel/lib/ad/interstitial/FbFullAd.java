/*
 * Wraps a Facebook Audience Network interstitial as a BaseAd. The constructor checks whether the
 * Facebook app is installed and builds the SDK ad with an inner listener. load() requests an ad
 * only when Facebook is installed, and the listener callbacks then clear the loading flag, stamp
 * the load time and pass events on to adListener. reload() rebuilds the SDK object before loading.
 * reloadToCache() loads a separate instance and hands it to setCacheAd once it loads.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.AudioVolumeManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;

public class FbFullAd extends BaseAd {
    private String adId;
    private InterstitialAd fbFullAd;
    /**
     * Read once in the constructor, so a Facebook install made after construction is not seen by
     * this instance.
     */
    private boolean fbInstalled;
    private boolean loading = false;
    public static final int FACEBOOK_FULL_MAX_CACHE_SHOW_TIMES = 1;

    public FbFullAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        fbInstalled = Util.isFacebookInstalled(context);
        init();
    }

    private void init() {
        fbFullAd = new InterstitialAd(context, adId);
        fbFullAd.setAdListener(new FbAdListener());
        loading = false;
        // Zero means "never loaded", which isAdCachedExpired treats as not expired.
        mLoadedTimeStamp = 0;
    }

    @Override
    public String getPlatform() {
        return "full_fb";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        if (fbInstalled) {
            try {
                // Set before loadAd so that the catch block can undo it if loadAd throws.
                loading = true;
                fbFullAd.loadAd();
                // onAdLoaded subtracts this from the time of its own callback to report how long
                // the load took.
                startLoadTimeStamp = System.currentTimeMillis();
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                final HashMap<String, String> map = new HashMap<>();
                map.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context,"sdk100_ad_user",map);
                Util.reportAdLoadStat(context);
            } catch (Exception e) {
                Crashlytics.logException(e);
                loading = false;
            }
        }else {
            StatAgent.onEvent(context,"sdk100_ad_fb_not_installed",getPlacementName());
        }
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            try {
                fbFullAd.show();
                return true;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        // Also returned when no ad is loaded or show threw, so callers can fall back to another
        // ad.
        return false;
    }

    @Override
    public boolean isLoaded() {
        return fbFullAd != null && fbFullAd.isAdLoaded();
    }

    @Override
    public void setMaxCacheShowTimes(int maxTimes) {
        // The argument is ignored, so a Facebook interstitial is always allowed exactly one show
        // from cache.
        super.setMaxCacheShowTimes(FACEBOOK_FULL_MAX_CACHE_SHOW_TIMES);
    }

    @Override
    public boolean isAdCachedExpired() {
        // Expires 30 minutes (1,800,000 ms) after the last successful load. For example, an ad
        // loaded 31 minutes ago is expired, while one never loaded (timestamp 0) is not.
        return mLoadedTimeStamp != 0 && System.currentTimeMillis() - mLoadedTimeStamp >= (30 * DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // init() creates a new SDK ad and resets loading and the load timestamp, so load() starts
        // from a fresh object.
        init();
        load();
    }

    public void destroy() {
        if (fbFullAd != null) {
            fbFullAd.destroy();
        }
    }

    @Override
    public void reloadToCache() {
        // The new instance has its own SDK ad and listener, so the ad currently held by this
        // object stays usable while the cache copy loads.
        final FbFullAd fullAd = new FbFullAd(context, adId);
        fullAd.setAutoReload(isAutoReload());
        fullAd.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                FbFullAd.this.setCacheAd(ad);
            }
        });
        fullAd.load();
    }

    private class FbAdListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (adListener != null) {
                adListener.onAdDisplayed();
            }
            // This global flag and the mute are undone together in onInterstitialDismissed.
            AdSdkManager.sFullAdShowing = true;
            AudioVolumeManager.getInstance(context).saveInitialVolumeAndMute();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            AdSdkManager.sFullAdShowing = false;
            AudioVolumeManager.getInstance(context).restoreVolume();
            onCloseStat(FbFullAd.this);
            if (adListener != null) {
                adListener.onClose();
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            onLoadErrorStat(FbFullAd.this, error.getErrorCode());
            loading = false;
            if (adListener != null) {
                StringBuilder sb = new StringBuilder("FbFullAd h(): ");
                if (error != null) {
                    sb.append(error.getErrorMessage()).append(" error code: ").append(error.getErrorCode());
                }
                adListener.onAdLoadError(getPlatform(), sb.toString());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            onLoadedStat(FbFullAd.this, System.currentTimeMillis() - startLoadTimeStamp);
            loading = false;
            // Clears the show count for the new ad before the fresh load time is recorded.
            resetShowedTime();
            mLoadedTimeStamp = System.currentTimeMillis();
            if (adListener != null) {
                adListener.onLoaded(FbFullAd.this);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            onClickStat(FbFullAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            onAdDisplayedStat(FbFullAd.this);
        }
    }
}
