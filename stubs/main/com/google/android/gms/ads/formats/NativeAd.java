// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.formats.NativeAd,
// the base of the app-install and content ads: a plain ad whose texts come from its unit id and
// whose icon and image are small solid-colour PNG files (file: URIs) made from it. A click on a
// bound view reports leaving the app.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private final Image icon;
    private final Image image;
    private final VideoController videoController = new VideoController();

    NativeAd(Context context, String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
        int color = 0xFF000000 | adUnitId.hashCode();
        icon = new Image(solidImage(context, "admob_icon_" + Integer.toHexString(adUnitId.hashCode()), 64, 64, color));
        image = new Image(solidImage(context, "admob_image_" + Integer.toHexString(adUnitId.hashCode()), 190, 100, ~color | 0xFF000000));
    }

    private static Uri solidImage(Context context, String name, int width, int height, int color) {
        File file = new File(context.getCacheDir(), name + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return null;
            }
        }
        return Uri.fromFile(file);
    }

    Image icon() {
        return icon;
    }

    /**
     * Headline, body and call to action are built from the unit id or fixed here, while the SDK
     * returns the texts the advertiser supplied.
     */
    public CharSequence getHeadline() {
        return "Ad " + adUnitId;
    }

    public CharSequence getBody() {
        return "About " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * Empty here; the SDK's destroy frees the ad's resources.
     */
    public void destroy() {
    }

    void performClick() {
        adListener.onAdOpened();
        adListener.onAdLeftApplication();
    }

    public static class Image {
        private final Uri uri;

        Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
