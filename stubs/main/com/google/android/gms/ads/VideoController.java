// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.VideoController:
// the plain native ads of the stand-in carry no video.
package com.google.android.gms.ads;

public final class VideoController {
    /**
     * Always false in this stub, unlike the SDK, which reports whether the loaded ad has video.
     */
    public boolean hasVideoContent() {
        return false;
    }
}
