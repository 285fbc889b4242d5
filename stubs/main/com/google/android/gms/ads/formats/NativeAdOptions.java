// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.formats.NativeAdOptions:
// the options of a native request, with the SDK's constants. The plain ads of the stand-in have
// one landscape image and no AdChoices icon, so the options change nothing.
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    private NativeAdOptions() {
    }

    public static final class Builder {
        /**
         * Each setter ignores its argument here; the SDK's builder keeps it in the built options.
         */
        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
