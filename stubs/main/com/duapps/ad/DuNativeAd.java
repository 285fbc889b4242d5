// Stand-in for the DU Ad Platform SDK's native ad (com.duapps.ad.DuNativeAd; its listener is kept in
// the field named f, which the tree clears by reflection). load() loads a plain ad for the
// placement id (answered later on the main thread, never inside the call); a placement id that
// DuAdNetwork.init did not declare gets a no-fill error. The ad's texts come from the id, and its
// icon and image are small solid-colour PNG files (file: URLs) made from it. No network.
package com.duapps.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DuNativeAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final int pid;
    private DuAdListener f;
    private boolean loaded;
    private boolean destroyed;
    private final List<View> clickViews = new ArrayList<>();

    /**
     * This stub ignores cacheSize and keeps a single ad, whereas the SDK uses it as the number of
     * ads to cache.
     */
    public DuNativeAd(Context context, int pid, int cacheSize) {
        this.context = context.getApplicationContext();
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        f = listener;
    }

    public void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || f == null) {
                    return;
                }
                if (!DuAdNetwork.isDeclared(pid)) {
                    f.onError(DuNativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "pid " + pid + " is not declared"));
                    return;
                }
                loaded = true;
                f.onAdLoaded(DuNativeAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Registers the view for impressions and clicks; null unregisters. */
    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, view == null ? Collections.<View>emptyList() : Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        if (!loaded) {
            return;
        }
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (f != null) {
                        f.onClick(DuNativeAd.this);
                    }
                }
            });
            clickViews.add(clickable);
        }
    }

    public void unregisterView() {
        for (View clickable : clickViews) {
            clickable.setOnClickListener(null);
        }
        clickViews.clear();
    }

    public void destory() {
        unregisterView();
        destroyed = true;
        loaded = false;
        f = null;
    }

    public String getTitle() {
        return loaded ? "Ad " + pid : null;
    }

    public String getShortDesc() {
        return loaded ? "About " + pid : null;
    }

    public String getIconUrl() {
        return loaded ? solidImage("du_icon_" + pid, 64, 64, 0xFF000000 | pid * 40503) : null;
    }

    public String getImageUrl() {
        return loaded ? solidImage("du_image_" + pid, 190, 100, ~(pid * 40503) | 0xFF000000) : null;
    }

    /** Star rating; the plain ads of the stand-in have none. */
    public float getRatings() {
        return 0f;
    }

    public String getCallToAction() {
        return loaded ? "Open" : null;
    }

    /** Rank among the SDK's cached ads; the stand-in keeps one ad. */
    public float getInctRank() {
        return 0f;
    }

    private String solidImage(String name, int width, int height, int color) {
        File file = new File(context.getCacheDir(), name + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException ex) {
                return null;
            }
        }
        return Uri.fromFile(file).toString();
    }
}
