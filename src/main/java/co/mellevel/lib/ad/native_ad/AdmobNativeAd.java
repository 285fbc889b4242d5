/*
 * Wraps an AdMob native express ad, a fixed-size view that the SDK renders itself, and reports its
 * load, click and display statistics. Each load() destroys any previous view and builds a new
 * NativeExpressAdView with the stored size, unit ID and the shared admobAdListener, so callers
 * should fetch getNativeExpressAdView after load and add it to their layout. The listener sets
 * adLoaded and forwards results to the base adListener, while isLoading asks the view itself.
 * destroy drops the view, so both checks then report false.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.HashMap;
import java.util.List;

public class AdmobNativeAd extends BaseNativeAd {

    private String adId;
    /**
     * Ad size passed to AdSize, in density-independent pixels, each time init builds a view.
     */
    private int width, height;
    private boolean adLoaded = false;
    private NativeExpressAdView nativeExpressAdView;
    /**
     * The same listener instance is attached to every view that init creates.
     */
    private AdListener admobAdListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            onLoadErrorStat(AdmobNativeAd.this, errorCode);
            adLoaded = false;
            if (adListener != null) {
                adListener.onAdLoadError(getPlatform(), "AdmobNativeAd onAdFailedToLoad code: " + errorCode);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

            onClickStat(AdmobNativeAd.this);

            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            onLoadedStat(AdmobNativeAd.this, -1);
            adLoaded = true;
            resetShowedTime();
            if (adListener != null) {
                adListener.onLoaded(AdmobNativeAd.this);
            }
        }
    };

    public AdmobNativeAd(Context context, String adId, int width, int height) {
        this.context = context;
        this.adId = adId;
        this.width = width;
        this.height = height;
    }

    /**
     * Destroys the old view first, then builds its replacement; any reference a caller kept to the
     * previous view now points to a destroyed view.
     */
    private void init() {
        if (nativeExpressAdView != null) {
            nativeExpressAdView.destroy();
        }

        nativeExpressAdView = new NativeExpressAdView(context);
        nativeExpressAdView.setAdSize(new AdSize(width, height));
        nativeExpressAdView.setAdUnitId(adId);
        nativeExpressAdView.setAdListener(admobAdListener);

        resetImageState();
    }

    public NativeExpressAdView getNativeExpressAdView() {
        return nativeExpressAdView;
    }

    /**
     * Only counts a display; the express view handles its own interaction.
     */
    @Override
    public void registerViewForInteraction(View container) {
        onAdDisplayedStat(this);
    }

    @Override
    public void registerViewForInteraction(View container, List<View> clickableViews) {
        onAdDisplayedStat(this);
    }

    @Override
    public void unregisterView() {
        adListener = null;
    }

    @Override
    public void destory() {
        adListener = null;
        destroy();
    }

    @Override
    public void reload() {
        if (!isLoading()) {
            load();
        }
    }

    @Override
    public void reloadToCache() {
        AdmobNativeAd cache = new AdmobNativeAd(context, adId, width, height);
        cache.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                AdmobNativeAd.this.setCacheAd(ad);
            }
        });

        cache.load();
    }

    /**
     * Nulling the view makes both isLoaded and isLoading false until the next load.
     */
    public void destroy() {
        if (nativeExpressAdView != null) {
            nativeExpressAdView.destroy();
            nativeExpressAdView = null;
            adLoaded = false;
        }
    }

    public void resume() {
        if (nativeExpressAdView != null) {
            nativeExpressAdView.resume();
        }
    }

    public void pause() {
        if (nativeExpressAdView != null) {
            nativeExpressAdView.pause();
        }
    }

    @Override
    public String getPlatform() {
        return "native_admob";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        if (!isLoading()) {
            try {
                init();
                nativeExpressAdView.loadAd(new AdRequest.Builder().build());
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                HashMap<String, String> map = new HashMap<>();
                map.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", map);
                Util.reportAdLoadStat(context);
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.onEvent(context, "sdk100_admob_native_ad_load_exception", e.getMessage());
                }
                if (adListener != null) {
                    adListener.onAdLoadError(getPlatform(), "AdmobNativeAd load exception: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return (nativeExpressAdView != null) && adLoaded;
    }

    @Override
    public boolean isLoading() {
        return nativeExpressAdView != null && nativeExpressAdView.isLoading();
    }

}
