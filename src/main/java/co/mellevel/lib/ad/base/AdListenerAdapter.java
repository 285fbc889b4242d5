/*
 * Gives every BaseAdListener callback an empty body, so a subclass overrides only the events it
 * cares about. The class is abstract only to force subclassing.
 */
package co.mellevel.lib.ad.base;

public abstract class AdListenerAdapter implements BaseAdListener {

    @Override
    public void onClick() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onLoaded(BaseAd ad) {

    }

    @Override
    public void onAdDisplayed() {

    }

    @Override
    public void onAdLoadError(String adType, String msg) {

    }

    @Override
    public void onImageLoadError(String imageUrl, String errorMsg) {
        //noop
    }
}
