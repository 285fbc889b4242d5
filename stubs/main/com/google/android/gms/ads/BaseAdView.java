// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.BaseAdView, the
// base of AdView and NativeExpressAdView: a view that loads a plain ad for its unit id (answered
// later on the main thread, never inside loadAd) and then shows the ad's text; a tap counts as a
// click that leaves the app. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseAdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loading;
    private boolean destroyed;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loading = false;
                // The real view throws IllegalStateException from loadAd when the size or unit id
                // is unset, whereas this stub reports ERROR_CODE_INVALID_REQUEST to the listener
                // later.
                if (TextUtils.isEmpty(adUnitId) || adSize == null) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                removeAllViews();
                TextView textView = new TextView(getContext());
                textView.setText("Ad " + adUnitId);
                addView(textView);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adListener != null) {
                            adListener.onAdOpened();
                            adListener.onAdLeftApplication();
                        }
                    }
                });
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * In this stub pause and resume do nothing, whereas the real view pauses and resumes its extra
     * processing, such as refreshing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        loading = false;
        removeAllViews();
        setOnClickListener(null);
    }
}
