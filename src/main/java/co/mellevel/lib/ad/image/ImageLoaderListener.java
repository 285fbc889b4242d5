/*
 * Receives the Bitmap from ImageAgent.loadImage, or the exception when loading fails.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

public interface ImageLoaderListener {
    void imageLoaded(Bitmap bitmap);

    void imageLoadError(Exception e);
}
