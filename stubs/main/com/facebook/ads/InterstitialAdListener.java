// Stand-in for the Facebook Audience Network 4.x interface com.facebook.ads.InterstitialAdListener:
// the callbacks of an interstitial, adding when it is shown and closed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
