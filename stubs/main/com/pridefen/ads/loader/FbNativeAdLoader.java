// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.loader.FbNativeAdLoader: the
// Facebook native source of a request. A loaded ad reports success to the request and an error
// moves it to the next source.
package com.pridefen.ads.loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.pridefen.ads.core.AdTemplateConfig;
import com.pridefen.ads.core.RequestHolder;
import com.pridefen.ads.enums.CTMsgEnum;

public class FbNativeAdLoader implements AdListener {
    public RequestHolder requestHolder;
    public AdTemplateConfig config;
    public NativeAd nativeAd;

    @Override
    public void onError(Ad ad, AdError adError) {
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL,
                "FB Error: " + adError.getErrorCode() + " " + adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESS);
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
