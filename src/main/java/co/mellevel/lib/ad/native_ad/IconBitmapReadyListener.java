package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;

/**
 * Callback for an ad's icon; the owning ad comes with the bitmap.
 */
public interface IconBitmapReadyListener {

  /**
   * Called when the icon bitmap of the ad is ready.
   */
  void iconBitmapReady(BaseNativeAd baseAd, Bitmap bitmap);

}
