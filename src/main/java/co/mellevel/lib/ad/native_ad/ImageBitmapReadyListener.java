package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;

/**
 * Callback for an ad's main image; the ad comes with the bitmap.
 */
public interface ImageBitmapReadyListener {

  /**
   * Called when the image bitmap of the ad is ready.
   */
  void imageBitmapReady(BaseNativeAd baseAd, Bitmap bitmap);

}
