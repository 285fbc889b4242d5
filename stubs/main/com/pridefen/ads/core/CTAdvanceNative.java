// Stand-in for the CT ad SDK (com.pridefen.ads) view com.pridefen.ads.core.CTAdvanceNative: a native
// ad view. Once a source delivers, its texts come from the slot or unit id that delivered it, and
// its icon and image are small solid-colour PNG files (file: URLs) made from that id. The app's ad
// layout is put inside it and reports clicks. It has no AdChoices link or star rating.
package com.pridefen.ads.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.ads.callback.CTAdEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CTAdvanceNative extends CTNative {
    private final CTAdEventListener listener;
    private boolean loaded;
    private String title;
    private String desc;
    private String iconUrl;
    private String imageUrl;
    private View adLayout;

    CTAdvanceNative(Context context, CTAdEventListener listener) {
        super(context);
        this.listener = listener;
    }

    void fill(String id) {
        title = "Ad " + id;
        desc = "About " + id;
        int color = 0xFF000000 | id.hashCode();
        String name = Integer.toHexString(id.hashCode());
        iconUrl = solidImage("ct_icon_" + name, 64, 64, color);
        imageUrl = solidImage("ct_image_" + name, 190, 100, ~color | 0xFF000000);
        loaded = true;
    }

    private String solidImage(String name, int width, int height, int color) {
        File file = new File(getContext().getCacheDir(), name + ".png");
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

    public void addADLayoutToADContainer(View layout) {
        if (layout.getParent() != this) {
            if (layout.getParent() != null) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            addView(layout);
        }
        adLayout = layout;
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdviewClicked(CTAdvanceNative.this);
                }
            }
        });
    }

    /**
     * Stops the given view, or with null the ad layout, from reporting clicks.
     */
    public void unRegisterAdClickArea(View view) {
        View area = view != null ? view : adLayout;
        if (area != null) {
            area.setOnClickListener(null);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getAdChoiceLinkUrl() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getButtonStr() {
        return loaded ? "Open" : null;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRate() {
        return null;
    }
}
