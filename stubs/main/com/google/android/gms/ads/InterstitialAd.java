// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.InterstitialAd:
// loads a plain full-screen ad for its unit id (answered later on the main thread, never inside
// loadAd) and shows it once in the AdActivity stand-in. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The real class throws IllegalStateException from loadAd when no unit id is set,
                // whereas this stub reports ERROR_CODE_INVALID_REQUEST to the listener later.
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * An ad shows once: it no longer reads as loaded afterwards.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdActivity.sText = "Ad " + adUnitId;
        AdActivity.sListener = adListener;
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
