// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.AdView: a banner
// view; all its work is in the BaseAdView stand-in.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
