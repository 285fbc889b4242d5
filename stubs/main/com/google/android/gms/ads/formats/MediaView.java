// Stand-in for the Google Mobile Ads SDK (AdMob) view com.google.android.gms.ads.formats.MediaView:
// where a native ad's video would play; the plain ads of the stand-in have none.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public final class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
