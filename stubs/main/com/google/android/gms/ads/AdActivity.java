// Stand-in for the Google Mobile Ads SDK (AdMob) activity com.google.android.gms.ads.AdActivity:
// the screen a full-screen ad shows in. It shows the ad's text; opening it reports onAdOpened, a
// tap reports leaving the app, and closing it (back) reports onAdClosed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AdActivity extends Activity {
    static String sText;
    static AdListener sListener;

    private AdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = sListener;
        sListener = null;
        TextView textView = new TextView(this);
        textView.setText(sText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdLeftApplication();
                }
            }
        });
        setContentView(textView);
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null && isFinishing()) {
            listener.onAdClosed();
        }
    }
}
