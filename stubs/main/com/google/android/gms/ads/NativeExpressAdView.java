// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.NativeExpressAdView:
// a native express ad view; all its work is in the BaseAdView stand-in.
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
