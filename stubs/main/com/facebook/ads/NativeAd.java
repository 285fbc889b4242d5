// Stand-in for the Facebook Audience Network 4.x class com.facebook.ads.NativeAd: loads a plain
// native ad for its placement id (answered later on the main thread, never inside loadAd; an empty
// id gets no fill). Its texts come from the placement id, and its icon and cover image are small
// solid-colour PNG files (file: URLs) made from it. Registering a view logs the impression and makes
// the view (or the listed views) report clicks. No network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class NativeAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;
    private Image icon;
    private Image coverImage;
    private final List<View> clickViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.context = context.getApplicationContext();
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        loadAd(MediaCacheFlag.ALL);
    }

    /**
     * This stub ignores mediaCacheFlags and always writes both images, whereas the real SDK
     * precaches only the media the flags name.
     */
    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                    return;
                }
                int color = 0xFF000000 | placementId.hashCode();
                String name = Integer.toHexString(placementId.hashCode());
                icon = new Image(solidImage("fb_icon_" + name, 64, 64, color));
                coverImage = new Image(solidImage("fb_image_" + name, 190, 100, ~color | 0xFF000000));
                loaded = true;
                adListener.onAdLoaded(NativeAd.this);
            }
        });
    }

    private String solidImage(String name, int width, int height, int color) {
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
        return Uri.fromFile(file).toString();
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return loaded ? "Ad " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "About " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return coverImage;
    }

    /**
     * The plain ads of the stand-in carry no star rating.
     */
    public Rating getAdStarRating() {
        return null;
    }

    /**
     * In this stub only this one view reports clicks, whereas the real method also makes the
     * view's children clickable.
     */
    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        if (!loaded) {
            return;
        }
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(click);
            clickViews.add(clickable);
        }
        // This stub logs the impression on the next main-loop turn whether or not the view is ever
        // on screen, whereas the real SDK waits until the ad is visible.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && !clickViews.isEmpty()) {
                    adListener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View clickable : clickViews) {
            clickable.setOnClickListener(null);
        }
        clickViews.clear();
    }

    public void destroy() {
        unregisterView();
        destroyed = true;
        loaded = false;
    }

    public enum MediaCacheFlag {
        NONE, ICON, IMAGE, VIDEO;

        public static final EnumSet<MediaCacheFlag> ALL = EnumSet.allOf(MediaCacheFlag.class);
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
