// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.formats.NativeAppInstallAd:
// the plain app-install ad (see the NativeAd stand-in); it has no star rating.
package com.google.android.gms.ads.formats;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class NativeAppInstallAd extends NativeAd {
    public NativeAppInstallAd(Context context, String adUnitId, AdListener adListener) {
        super(context, adUnitId, adListener);
    }

    public Image getIcon() {
        return icon();
    }

    public Double getStarRating() {
        return null;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
