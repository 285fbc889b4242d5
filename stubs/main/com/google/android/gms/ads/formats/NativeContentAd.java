// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.formats.NativeContentAd:
// the plain content ad (see the NativeAd stand-in); its logo is the icon.
package com.google.android.gms.ads.formats;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class NativeContentAd extends NativeAd {
    public NativeContentAd(Context context, String adUnitId, AdListener adListener) {
        super(context, adUnitId, adListener);
    }

    public Image getLogo() {
        return icon();
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
