/*
 * Single-method callback that is handed the BaseNativeAd that was shown.
 */
package co.mellevel.lib.ad.base;

import co.mellevel.lib.ad.native_ad.BaseNativeAd;

public interface NativeAdShowListener {
    void nativeAdShow(BaseNativeAd nativeAd);
}
