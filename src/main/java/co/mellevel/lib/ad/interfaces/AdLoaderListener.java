/*
 * Reports the result of an ad load: the loaded BaseAd, or an error message.
 */
package co.mellevel.lib.ad.interfaces;

import co.mellevel.lib.ad.base.BaseAd;

public interface AdLoaderListener {
    void onAdLoaded(BaseAd ad);

    void onError(String error);
}
