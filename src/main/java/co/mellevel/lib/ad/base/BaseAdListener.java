package co.mellevel.lib.ad.base;

/**
 * Ad lifecycle callbacks. Extend AdListenerAdapter to override only some of them.
 */
public interface BaseAdListener {
    /**
     * called when an ad is clicked
     */
    void onClick();

    /**
     * called when an ad is closed
     */
    void onClose();

    /**
     * called when an ad is loaded
     */
    void onLoaded(BaseAd ad);

    /**
     *  called when ad is successfully displayed
     */
    void onAdDisplayed();

    /**
     * 当需要展示内容时，因为加载失败而调用
     */
    void onAdLoadError(String adType, String msg);

    /**
     *  下载图片显示失败
     */
    void onImageLoadError(String imageUrl, String errorMsg);
}
