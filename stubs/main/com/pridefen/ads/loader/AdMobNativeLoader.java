// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.loader.AdMobNativeLoader: the
// AdMob app-install (ad_d) and content (ad_c) native source of a request. A delivered ad reports
// success to the request and a failed load moves it to the next source.
package com.pridefen.ads.loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.pridefen.ads.core.AdTemplateConfig.AdSourceType;
import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.enums.CTMsgEnum;

public class AdMobNativeLoader extends AdListener {
    public AdSourceType adSourceType;
    public RequestHolder requestHolder;

    @Override
    public void onAdFailedToLoad(int errorCode) {
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL, "Admob Error: " + errorCode);
    }

    public static class AppInstallAdLoadedListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
        private final AdMobNativeLoader loader;

        public AppInstallAdLoadedListener(AdMobNativeLoader loader) {
            this.loader = loader;
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            loader.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESS);
        }
    }

    public static class ContentAdLoadedListener implements NativeContentAd.OnContentAdLoadedListener {
        private final AdMobNativeLoader loader;

        public ContentAdLoadedListener(AdMobNativeLoader loader) {
            this.loader = loader;
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            loader.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESS);
        }
    }
}
