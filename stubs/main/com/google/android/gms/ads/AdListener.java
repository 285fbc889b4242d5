// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.AdListener:
// the callbacks of an ad load and show; every method does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
