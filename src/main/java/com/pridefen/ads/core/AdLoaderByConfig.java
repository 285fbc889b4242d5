/*
 * Walks one request's configured ad sources in order and starts an asynchronous load for one
 * source per call. Each call to loadNextAdSource advances an instance cursor past the next
 * non-null source. The chosen source may be replaced by a global CTService setting or a CT-only
 * flag, and it is recorded on the request before the matching SDK load begins. Loaders get the
 * request holder so they can report back. Failures found here are sent as messages through the
 * same holder, and an exhausted list produces a single all-sources-failed message.
 */
package com.pridefen.ads.core;

import android.text.TextUtils;
import android.util.Log;

import com.pridefen.ads.core.AdTemplateConfig.AdSourceType;
import com.pridefen.ads.enums.AdType;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.loader.AdMobLoader;
import com.pridefen.ads.loader.AdMobNativeLoader;
import com.pridefen.ads.loader.FbFrequencyController;
import com.pridefen.ads.loader.FbNativeAdLoader;
import com.pridefen.ads.utils.ContextHolder;
import com.pridefen.ads.utils.YeLog;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

public final class AdLoaderByConfig {
    private AdTemplateConfig config;
    private RequestHolder request;
    /**
     * Cursor into config.adSourceOrder that only ever increases, so each entry is tried at most
     * once per instance; starting over needs a new AdLoaderByConfig.
     */
    private int sourceIndex = 0;

    public AdLoaderByConfig(RequestHolder requestHolder) {
        this.request = requestHolder;
        // The template config reference is read once here, and the loop and the Facebook loader
        // both use this copy.
        this.config = requestHolder.getAdTemplateConfig();
    }

    /**
     * Null entries are skipped inside the loop, and the index is advanced before the switch, so a
     * source that fails at once (for example a missing unit id) is not retried by the next call.
     * Example: with order [null, fb, ct], the first call skips null and loads fb, leaving the
     * index at 2. The second call loads ct. The third call finds the list exhausted and reports
     * that all sources failed.
     */
    final void loadNextAdSource() {
        while (this.sourceIndex < this.config.adSourceOrder.size()) {
            AdSourceType adSourceType = this.config.adSourceOrder.get(this.sourceIndex++);
            if (adSourceType != null) {
                // A global override replaces every configured entry and must name an AdSourceType
                // constant, since valueOf throws otherwise and this line is outside any try.
                if (CTService.adSourceType != null) {
                    adSourceType = AdSourceType.valueOf(CTService.adSourceType);
                }
                // Checked after the global override, so a CT-only request always ends up on ct.
                if (this.request.isOnlyForCTAd()) {
                    adSourceType = AdSourceType.ct;
                }
                YeLog.info("loadByAdSourceType::" + adSourceType);
                // The source type is stored before any load starts, so later callbacks and
                // messages can see which source is active.
                this.request.setAdSourceType(adSourceType);
                switch (adSourceType) {
                    case ct:
                        // No loader object is created for ct; loading begins by posting the GAID
                        // message to the request's handler.
                        this.request.sendAdMsg(CTMsgEnum.MSG_ID_START_LOAD_GAID);
                        break;
                    case ad_d:
                    case ad_c: {
                        RequestHolder requestHolder = this.request;
                        // An empty AdMob unit id is reported as a data failure without touching
                        // the SDK.
                        if (TextUtils.isEmpty(requestHolder.getAdMobUnitId())) {
                            requestHolder.addError(CTError.ERR_NO_ADMOB_UID);
                            requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
                            break;
                        }
                        // Throwable is caught so that errors raised while creating or calling the
                        // AdMob classes, such as missing SDK classes, become ERR_NO_ADMOB_SDK
                        // instead of crashing.
                        try {
                            if (requestHolder.isNative()) {
                                AdMobNativeLoader nativeLoader = new AdMobNativeLoader();
                                YeLog.d("AdMobLoader:::loadAdmobNativeAd");
                                nativeLoader.adSourceType = adSourceType;
                                nativeLoader.requestHolder = requestHolder;
                                // ad_d selects app-install native ads and ad_c selects content
                                // native ads, and only the matching listener is registered.
                                boolean isAppInstall = adSourceType == AdSourceType.ad_d;
                                boolean isContent = adSourceType == AdSourceType.ad_c;
                                if (!isAppInstall && !isContent) {
                                    nativeLoader.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, "Admob Error: Empty adSourceType");
                                    break;
                                }
                                AdLoader.Builder builder = new AdLoader.Builder(ContextHolder.getGlobalAppContext(),
                                        nativeLoader.requestHolder.getAdMobUnitId());
                                if (isAppInstall) {
                                    builder.forAppInstallAd(new AdMobNativeLoader.AppInstallAdLoadedListener(nativeLoader));
                                }
                                if (isContent) {
                                    builder.forContentAd(new AdMobNativeLoader.ContentAdLoadedListener(nativeLoader));
                                }
                                // The native loader is also the general AdListener, so load
                                // failures reach it alongside the format-specific listeners.
                                builder.withAdListener(nativeLoader).build().loadAd(new AdRequest.Builder().build());
                                break;
                            }
                            AdMobLoader adMobLoader = new AdMobLoader();
                            YeLog.d("AdMobLoader:::loadAdmobAd");
                            adMobLoader.requestHolder = requestHolder;
                            adMobLoader.adType = requestHolder.getAdType();
                            // The request's ad type chooses banner, interstitial or native
                            // express. A type matching none of these starts no load.
                            if (adMobLoader.adType == AdType.BANNER) {
                                adMobLoader.adView = new AdView(ContextHolder.getGlobalAppContext());
                                adMobLoader.adView.setAdUnitId(adMobLoader.requestHolder.getAdMobUnitId());
                                adMobLoader.adView.setAdSize(AdSize.BANNER);
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adMobLoader.adView.setAdListener(adMobLoader);
                                adMobLoader.adView.loadAd(adRequest);
                            }
                            if (adMobLoader.adType == AdType.INTERSTITIAL) {
                                InterstitialAd interstitialAd =
                                        new InterstitialAd(ContextHolder.getGlobalAppContext());
                                interstitialAd.setAdUnitId(adMobLoader.requestHolder.getAdMobUnitId());
                                // The listener receives the interstitial instance so it can be
                                // used once loading succeeds.
                                interstitialAd.setAdListener(new AdMobLoader.InterstitialListener(adMobLoader, interstitialAd));
                                interstitialAd.loadAd(new AdRequest.Builder().build());
                            }
                            if (adMobLoader.adType == AdType.NATIVE) {
                                adMobLoader.nativeExpressAdView =
                                        new NativeExpressAdView(ContextHolder.getGlobalAppContext());
                                adMobLoader.nativeExpressAdView.setAdUnitId(adMobLoader.requestHolder.getAdMobUnitId());
                                // Native express ads are requested full width with a height of 300
                                // dp.
                                adMobLoader.nativeExpressAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 300));
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adMobLoader.nativeExpressAdView.setAdListener(adMobLoader);
                                adMobLoader.nativeExpressAdView.loadAd(adRequest);
                            }
                        } catch (Throwable t) {
                            requestHolder.addError(CTError.ERR_NO_ADMOB_SDK);
                            requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
                            YeLog.e("AdLoaderByConfig::loadad::" + Log.getStackTraceString(t));
                        }
                        break;
                    }
                    case fb: {
                        RequestHolder requestHolder = this.request;
                        // As with AdMob, a missing Facebook placement id is reported as a data
                        // failure before the SDK is touched.
                        if (TextUtils.isEmpty(requestHolder.getFbId())) {
                            requestHolder.addError(CTError.ERR_NO_FB_PID);
                            requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
                            break;
                        }
                        try {
                            FbNativeAdLoader fbLoader = new FbNativeAdLoader();
                            YeLog.d("FbNativeAdLoader:::loadFacebookAd");
                            // When the frequency controller refuses, an invalid-data message
                            // carrying the controller's reason is sent instead of a load.
                            if (!FbFrequencyController.isAllowed()) {
                                requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID,
                                        "FB Frenquency Error: " + FbFrequencyController.getErrorInfo());
                                break;
                            }
                            fbLoader.requestHolder = requestHolder;
                            fbLoader.config = this.config;
                            fbLoader.nativeAd = new NativeAd(ContextHolder.getGlobalAppContext(), requestHolder.getFbId());
                            fbLoader.nativeAd.setAdListener(fbLoader);
                            // MediaCacheFlag.ALL asks the SDK to precache all media before
                            // reporting the ad as loaded.
                            fbLoader.nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
                        } catch (Throwable t) {
                            requestHolder.addError(CTError.ERR_NO_FB_SDK);
                            requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
                            YeLog.e("AdLoaderByConfig::loadfb::" + Log.getStackTraceString(t));
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The method returns after handling one source, even if it failed synchronously,
                // so the next source is tried only on a later call.
                return;
            }
        }
        // Reached only when the cursor has passed the last entry of adSourceOrder.
        this.request.sendAdMsg(CTMsgEnum.MSG_ID_ALL_ADSOURCE_FAIL);
    }
}
