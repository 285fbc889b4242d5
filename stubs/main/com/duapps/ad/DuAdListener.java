// Stand-in for the DU Ad Platform SDK's native ad listener (com.duapps.ad.DuAdListener).
package com.duapps.ad;

public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
