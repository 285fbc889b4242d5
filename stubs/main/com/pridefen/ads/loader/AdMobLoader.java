// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.loader.AdMobLoader: the AdMob
// banner, interstitial and native express source of a request. A loaded ad reports success to the
// request and a failed one moves it to the next source.
package com.pridefen.ads.loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.enums.AdType;
import com.pridefen.ads.enums.CTMsgEnum;

public class AdMobLoader extends AdListener {
    public RequestHolder requestHolder;
    public AdType adType;
    public AdView adView;
    public NativeExpressAdView nativeExpressAdView;

    @Override
    public void onAdLoaded() {
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESS);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL, "Admob Error: " + errorCode);
    }

    public static class InterstitialListener extends AdListener {
        private final AdMobLoader loader;
        private final InterstitialAd interstitialAd;

        public InterstitialListener(AdMobLoader loader, InterstitialAd interstitialAd) {
            this.loader = loader;
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void onAdLoaded() {
            if (interstitialAd.isLoaded()) {
                loader.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            loader.onAdFailedToLoad(errorCode);
        }
    }
}
