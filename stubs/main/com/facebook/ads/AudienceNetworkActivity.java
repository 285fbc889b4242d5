// Stand-in for the Facebook Audience Network 4.x activity com.facebook.ads.AudienceNetworkActivity:
// the screen an interstitial shows in. It shows the ad's text; opening it reports the impression
// and the display, a tap reports a click, and closing it (back) reports the dismissal.
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AudienceNetworkActivity extends Activity {
    static String sText;
    static Ad sAd;
    static InterstitialAdListener sListener;

    private Ad ad;
    private InterstitialAdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = sAd;
        listener = sListener;
        sAd = null;
        sListener = null;
        TextView textView = new TextView(this);
        textView.setText(sText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        });
        setContentView(textView);
        if (listener != null) {
            listener.onLoggingImpression(ad);
            listener.onInterstitialDisplayed(ad);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null && isFinishing()) {
            listener.onInterstitialDismissed(ad);
        }
    }
}
