/*
 * Wraps a Facebook Audience Network NativeAd behind the BaseNativeAd interface. Calling load goes
 * through reload, which releases any previous NativeAd and builds a fresh one in init with the
 * shared listener. It starts the SDK load only if Facebook was found installed at construction;
 * otherwise it reports a load error at once. The listener callbacks update the loading flag and
 * loaded timestamp and copy the ad's text, image URLs and rating into inherited fields before
 * notifying adListener. reloadToCache loads a separate instance and passes it to setCacheAd once
 * it loads.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.view.View;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.List;

public class FbNativeAd extends BaseNativeAd {
    /**
     * setMaxCacheShowTimes ignores its argument and always passes this value to the base class.
     */
    public static final int FACEBOOK_NATIVE_MAX_CACHE_SHOW_TIMES = 1;

    private String adId;
    private NativeAd fbNativeAd;

    /**
     * Computed once in the constructor and not rechecked, so reload keeps using the result from
     * construction time.
     */
    private boolean fbInstalled;
    /**
     * Set true at the start of reload and cleared on load success, on load error, on the
     * not-installed path, or when reload throws.
     */
    private volatile boolean loading = false;

    /**
     * One listener instance is attached to each NativeAd that init creates.
     */
    private AdListener nativeAdListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            onLoadErrorStat(FbNativeAd.this, adError.getErrorCode());

            loading = false;
            if (adListener != null) {
                StringBuilder sb = new StringBuilder("FbNativeAd onError(): ");
                sb.append(adError.getErrorMessage());
                sb.append(" error_code: " + adError.getErrorCode());
                adListener.onAdLoadError(getPlatform(), sb.toString());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Elapsed time is measured from startLoadTimeStamp, which reload sets just after
            // loadAd is called.
            onLoadedStat(FbNativeAd.this, System.currentTimeMillis() - startLoadTimeStamp);

            mLoadedTimeStamp = System.currentTimeMillis();
            resetShowedTime();
            loading = false;
            // Bitmaps from the previous ad are dropped before loadResources fills in the new URLs
            // and text.
            iconBitmap = null;
            imageBitmap = null;
            loadResources();

            if (adListener != null) {
                adListener.onLoaded(FbNativeAd.this);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            onClickStat(FbNativeAd.this);

            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Native ad impression logged
            onAdDisplayedStat(FbNativeAd.this);
        }
    };

    public FbNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        this.fbInstalled = Util.isFacebookInstalled(context);
    }

    private void init() {
        resetImageState();
        iconBitmap = null;
        imageBitmap = null;
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;

        fbNativeAd = new NativeAd(context, this.adId);
        fbNativeAd.setAdListener(nativeAdListener);

        // Zero means not loaded, so isAdCachedExpired returns false until onAdLoaded stamps a real
        // time.
        mLoadedTimeStamp = 0;
    }

    @Override
    public String getPlatform() {
        return "native_fb";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        reload();
    }

    public NativeAd getFbNativeAd() {
        return fbNativeAd;
    }

    @Override
    public boolean show() {
        // This object does not display native ads, so show always returns false; callers render
        // the copied fields and register their views.
        return false;
    }

    @Override
    public boolean isLoaded() {
        // True only when a NativeAd exists and the SDK reports it loaded.
        return !(fbNativeAd == null || !fbNativeAd.isAdLoaded());

    }

    @Override
    public void setMaxCacheShowTimes(int maxCacheShowTimes) {
        super.setMaxCacheShowTimes(FACEBOOK_NATIVE_MAX_CACHE_SHOW_TIMES);
    }

    @Override
    public boolean isAdCachedExpired() {
        if (mLoadedTimeStamp == 0)
            return false;

        // cached ads expire after 30 minutes
        return System.currentTimeMillis() - mLoadedTimeStamp >= 1800000L;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerViewForInteraction(View view) {
        // fbNativeAd is used without a null check, so this overload needs load to have run first.
        fbNativeAd.registerViewForInteraction(view);
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        if (fbNativeAd != null) {
            fbNativeAd.registerViewForInteraction(view, clickableViews);
        }
    }

    @Override
    public void unregisterView() {
        if (fbNativeAd != null)
            fbNativeAd.unregisterView();
        // Clearing adListener stops every later callback, including load results, from reaching
        // the caller.
        adListener = null;
    }

    @Override
    public void destory() {
        // The listener is detached through unregisterView before the SDK ad is destroyed.
        unregisterView();
        if (fbNativeAd != null)
            fbNativeAd.destroy();
    }

    @Override
    public void reload() {
        try {
            loading = true;
            // Detach and release the old ad first so its late callbacks cannot update this object
            // once init replaces it.
            if (fbNativeAd != null) {
                fbNativeAd.unregisterView();
                fbNativeAd.setAdListener(null);
                fbNativeAd.destroy();
            }
            init();

            // When Facebook is not installed, the fresh NativeAd is still built by init but loadAd
            // is never called.
            if (fbInstalled) {
                fbNativeAd.loadAd();

                startLoadTimeStamp = System.currentTimeMillis();
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                HashMap<String, String> params = new HashMap<>();
                params.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", params);

                Util.reportAdLoadStat(context);
            } else {
                loading = false;
                if (adListener != null) {
                    adListener.onAdLoadError(getPlatform(), "FB app is not installed");
                }
                StatAgent.onEvent(context, "sdk100_ad_fb_not_installed", getPlacementName());
            }
        } catch (Exception e) {
            // Clearing the flag keeps isLoading from staying true after a failed reload; the
            // exception goes to Crashlytics.
            loading = false;
            Crashlytics.logException(e);
        }
    }

    @Override
    public void reloadToCache() {
        // A separate instance loads in the background so the current ad stays usable until
        // setCacheAd receives the new one.
        FbNativeAd cacheNativeAd = new FbNativeAd(context, adId);
        cacheNativeAd.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                setCacheAd(ad);
            }
        });
        cacheNativeAd.load();
    }

    private void loadResources() {
        adTitle = fbNativeAd.getAdTitle();
        adDescription = fbNativeAd.getAdBody();
        callAction = fbNativeAd.getAdCallToAction();
        if (fbNativeAd.getAdIcon() != null) {
            iconUrl = fbNativeAd.getAdIcon().getUrl();
        }
        if (fbNativeAd.getAdCoverImage() != null) {
            imageUrl = fbNativeAd.getAdCoverImage().getUrl();
        }

        // A missing star rating defaults to 5.
        if (fbNativeAd.getAdStarRating() == null) {
            rating = 5;
        } else {
            rating = (float) fbNativeAd.getAdStarRating().getValue();
        }
    }
}
