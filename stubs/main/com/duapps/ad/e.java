// Stand-in for the DU Ad Platform SDK's native ad (DuNativeAd), under the obfuscated names the tree
// calls (com.duapps.ad.e; its listener is kept in the field named f). c() loads a plain ad for the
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

public class e {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final int pid;
    private c_2 f;
    private boolean loaded;
    private boolean destroyed;
    private final List<View> clickViews = new ArrayList<>();

    public e(Context context, int pid, int cacheSize) {
        this.context = context.getApplicationContext();
        this.pid = pid;
    }

    /** Sets the listener. */
    public void a(c_2 listener) {
        f = listener;
    }

    /** Loads an ad. */
    public void c() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || f == null) {
                    return;
                }
                if (!DuAdNetwork.isDeclared(pid)) {
                    f.onError(e.this, new a_2(a_2.NO_FILL_ERROR_CODE, "pid " + pid + " is not declared"));
                    return;
                }
                loaded = true;
                f.onAdLoaded(e.this);
            }
        });
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Registers the view for impressions and clicks; null unregisters. */
    public void a(View view) {
        a(view, view == null ? Collections.<View>emptyList() : Collections.singletonList(view));
    }

    public void a(View view, List<View> clickableViews) {
        b();
        if (!loaded) {
            return;
        }
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (f != null) {
                        f.onClick(e.this);
                    }
                }
            });
            clickViews.add(clickable);
        }
    }

    /** Unregisters the views. */
    public void b() {
        for (View clickable : clickViews) {
            clickable.setOnClickListener(null);
        }
        clickViews.clear();
    }

    /** Destroys the ad. */
    public void d() {
        b();
        destroyed = true;
        loaded = false;
        f = null;
    }

    /** Title. */
    public String e() {
        return loaded ? "Ad " + pid : null;
    }

    /** Short description. */
    public String f() {
        return loaded ? "About " + pid : null;
    }

    /** Icon url. */
    public String g() {
        return loaded ? solidImage("du_icon_" + pid, 64, 64, 0xFF000000 | pid * 40503) : null;
    }

    /** Image url. */
    public String h() {
        return loaded ? solidImage("du_image_" + pid, 190, 100, ~(pid * 40503) | 0xFF000000) : null;
    }

    /** Star rating; the plain ads of the stand-in have none. */
    public float i() {
        return 0f;
    }

    /** Call-to-action text. */
    public String j() {
        return loaded ? "Open" : null;
    }

    /** Rank among the SDK's cached ads; the stand-in keeps one ad. */
    public float k() {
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
