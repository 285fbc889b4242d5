/*
 * Presents an AdMob interstitial as a BaseAd under the platform name full_admob. load sends the
 * request and load statistics. The inner AdmobAdListener converts SDK callbacks into statistics,
 * loading-flag changes, adListener calls, volume muting around display and the
 * AdSdkManager.sFullAdShowing flag. reload rebuilds the SDK object before loading again, while
 * reloadToCache loads a second AdmobFullAd whose success is stored through setCacheAd.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.AudioVolumeManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

public class AdmobFullAd extends BaseAd {
    private static String TAG = "AdmobFullAd";

    private InterstitialAd admobFullAd;
    /**
     * True from the start of load until the SDK reports success or failure, or until load throws.
     */
    private boolean loading = false;

    private String adId;

    private int retryCount = 0;

    public static final int ADMOB_FULL_MAX_CACHE_SHOW_TIMES = 1;

    public AdmobFullAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;

        init();
    }

    /**
     * Builds a fresh InterstitialAd and listener; it is called from the constructor and again by
     * reload.
     */
    private void init() {
        admobFullAd = new InterstitialAd(context);
        admobFullAd.setAdUnitId(adId);
        admobFullAd.setAdListener(new AdmobAdListener());
        loading = false;
    }

    @Override
    public String getPlatform() { return "full_admob"; }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        try {
            loading = true;
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            admobFullAd.loadAd(adRequest);
            // Scene-tagged loads send load_info as the scene plus _admob_vpn or _admob_normal. For
            // example, a cache load tagged auto_reload on a normal network sends
            // auto_reload_admob_normal.
            if (TextUtils.isEmpty(getLoadScene())) {
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
            } else {
                Map<String, String> paramMap = new HashMap<>();
                if (isVpnConnected()) {
                    paramMap.put("load_info", loadScene + "_admob_vpn");
                } else {
                    paramMap.put("load_info", loadScene + "_admob_normal");
                }
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform(), paramMap);
            }
            // Start time for the load duration reported in onAdLoaded.
            startLoadTimeStamp = System.currentTimeMillis();

            Map<String, String> map = new HashMap<>();
            map.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", map);

            // report ad load statistics
            Util.reportAdLoadStat(context);
        } catch (java.lang.Exception e) {
            // Exceptions with an empty message are not recorded, but in every case loading is
            // cleared so isLoading stops reporting true.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_admob_full_ad_load_exception", e.getMessage());
            }
            loading = false;
        } catch (ExceptionInInitializerError err) {
            err.printStackTrace();
            loading = false;
        }
    }

    @Override
    public void setMaxCacheShowTimes(int maxShowTimes) {
        super.setMaxCacheShowTimes(ADMOB_FULL_MAX_CACHE_SHOW_TIMES);
    }

    @Override
    public boolean show() {
        boolean hasShowed = false;
        if (admobFullAd != null && admobFullAd.isLoaded()) {
            admobFullAd.show();
            hasShowed = true;
        }
        return hasShowed;
    }

    @Override
    public boolean isLoaded() {
        return admobFullAd != null && admobFullAd.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        init();
        load();
    }

    @Override
    public void reloadToCache() {
        AdmobFullAd cacheAd = new AdmobFullAd(context, adId);
        cacheAd.setAutoReload(isAutoReload());
        cacheAd.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                AdmobFullAd.this.setCacheAd(ad);
            }
        });
        cacheAd.setLoadScene("auto_reload");
        cacheAd.setVpnConnected(vpnConnected);
        cacheAd.load();
    }

    private class AdmobAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            // Restores the volume saved in onAdOpened and lowers the global showing flag before
            // the listener hears of the close.
            AudioVolumeManager.getInstance(context).restoreVolume();
            AdSdkManager.sFullAdShowing = false;
            onCloseStat(AdmobFullAd.this);
            if (adListener != null) {
                adListener.onClose();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            onLoadErrorStat(AdmobFullAd.this, errorCode);
            // After a failure, loading is cleared and the listener gets the platform name and the
            // AdMob error code.
            loading = false;
            if (adListener != null) {
                adListener.onAdLoadError(getPlatform(), "AdmobFullAd onAdFailedToLoad errorCode: " + errorCode);
            }
        }

        @Override
        public void onAdLeftApplication() {
            // A user leaving the app through the ad is reported as a click.
            onClickStat(AdmobFullAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onAdLoaded() {
            // Reports the elapsed load time; for example, 3500 minus a start of 1000 is 2500 ms.
            // The retry count, loading flag and show count are reset before the listener hears of
            // the load, and the loaded time is recorded afterwards.
            onLoadedStat(AdmobFullAd.this, System.currentTimeMillis() - startLoadTimeStamp);
            retryCount = 0;
            loading = false;
            resetShowedTime();

            if (adListener != null) {
                adListener.onLoaded(AdmobFullAd.this);
            }
            mLoadedTimeStamp = System.currentTimeMillis();

        }

        @Override
        public void onAdOpened() {
            // Sets the global showing flag, then saves and mutes the volume for onAdClosed to
            // restore. The display stat carries load_info only when a load scene exists.
            AdSdkManager.sFullAdShowing = true;
            AudioVolumeManager.getInstance(context).saveInitialVolumeAndMute();
            String reason = getLoadScene();
            if (TextUtils.isEmpty(reason)) {
                onAdDisplayedStat(AdmobFullAd.this);
            } else {
                Map<String, String> paramMap = new HashMap<>();
                if (isVpnConnected()) {
                    paramMap.put("load_info", reason + "_admob_vpn");
                } else {
                    paramMap.put("load_info", reason + "_admob_normal");
                }
                onAdDisplayedStat(AdmobFullAd.this, paramMap);
            }
            if (adListener != null) {
                adListener.onAdDisplayed();
            }
        }
    }
}
