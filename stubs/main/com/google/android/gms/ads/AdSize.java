// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.AdSize:
// an ad's width and height in dp, -1 meaning the full width.
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
