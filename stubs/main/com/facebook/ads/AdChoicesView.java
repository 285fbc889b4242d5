// Stand-in for the Facebook Audience Network 4.x view com.facebook.ads.AdChoicesView: the small
// "AdChoices" mark shown beside a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdChoicesView extends RelativeLayout {
    /**
     * This stub ignores nativeAd and expandable, and a tap does nothing; the real view opens the
     * ad-choices information.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        TextView label = new TextView(context);
        label.setText("AdChoices");
        addView(label);
    }
}
