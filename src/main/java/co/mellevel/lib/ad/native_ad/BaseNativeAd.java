/*
 * Holds the shared content of a native ad (text, URLs, bitmaps, rating) and fetches its icon and
 * main image through ImageAgent. Subclasses fill the text and URL fields, then the two loaders run
 * independently and coordinate only through the four volatile flags, so whichever callback
 * finishes second decides the outcome. For HomeNativeAd instances, a success can save the bitmap
 * to a file, and once both images are in, adListener gets onLoaded, possibly after a delay; when
 * both fail it gets onAdLoadError. Other ads fall back to bundled drawables on failure and only
 * hear through the ready listeners.
 */
package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.image.ImageLoaderListener;
import co.mellevel.lib.stat.StatAgent;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Subclasses supply the platform load, view registration and teardown through the abstract methods
 * below.
 */
public abstract class BaseNativeAd extends BaseAd {

    public String adTitle;
    public String adDescription;
    public String callAction;
    public String iconUrl;
    public String imageUrl;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    /**
     * Stays 0 until a subclass copies a rating in.
     */
    public float rating = 0f;

    /**
     * Set by a successful load. Each success callback reads the other image's flag to learn
     * whether it finished second.
     */
    volatile boolean bigImageLoaded = false;
    volatile boolean iconImageLoaded = false;

    /**
     * Set by a failed load. The second failing callback reads the other image's flag, because
     * onAdLoadError is sent only when both images failed.
     */
    volatile boolean isIconImageLoadError = false;
    volatile boolean isBigImageLoaError = false;

    /**
     * One-shot listeners: each is set to null right after it fires, so a caller must set it again
     * before the next load.
     */
    protected IconBitmapReadyListener iconBitmapReadyListener;
    protected ImageBitmapReadyListener imageBitmapReadyListener;
    protected Handler mHandler;

    abstract public void registerViewForInteraction(View view);

    abstract public void registerViewForInteraction(View view, List<View> clickableViews);

    abstract public void unregisterView();

    abstract public void destory();

    public void setIconBitmapReadyListener(IconBitmapReadyListener listener) {
        iconBitmapReadyListener = listener;
    }

    public void setImageBitmapReadyListener(ImageBitmapReadyListener listener) {
        imageBitmapReadyListener = listener;
    }

    /**
     * Loads the icon without writing it to disk.
     */
    void loadIconBitmap() {
        loadIconBitmap(null);
    }

    /**
     * Clears both result flags so outcomes from an earlier pair of loads don't count toward a new
     * pair.
     */
    void resetImageState() {
        bigImageLoaded = false;
        iconImageLoaded = false;

        isIconImageLoadError = false;
        isBigImageLoaError = false;
    }

    void loadIconBitmap(final String filePath) {
        // A null or empty iconUrl skips the request entirely, so neither the ready listener nor
        // adListener is ever called.
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageAgent.loadImage(context.getApplicationContext(), iconUrl, new ImageLoaderListener() {
                @Override
                public void imageLoaded(Bitmap bitmap) {
                    iconBitmap = bitmap;
                    iconImageLoaded = true;

                    if (iconBitmapReadyListener != null) {
                        iconBitmapReadyListener.iconBitmapReady(BaseNativeAd.this, bitmap);
                        iconBitmapReadyListener = null;
                    }

                    // Stats, file saving and the combined-load check run only for HomeNativeAd;
                    // other ads stop after the ready listener.
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        StatAgent.onEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(filePath)) {
                            try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                                // The format comes from the path's ending: "a.png" gives PNG,
                                // "a.webp" gives WEBP, and "a.jpg" or any other ending falls
                                // through to JPEG.
                                if (filePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                } else if (filePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fileOutputStream);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                }
                                // A failed write is only printed; the image still counts as
                                // loaded. The stream is closed either way.
                                fileOutputStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Only the second of the two successes triggers onBitmapLoaded. If the big
                        // image finished first, bigImageLoaded is already true here; otherwise the
                        // image callback makes the call later.
                        if (bigImageLoaded && adListener != null) {
                            onBitmapLoaded();
                        }
                    }
                }

                @Override
                public void imageLoadError(Exception exception) {
                    // Clearing the loaded flag means a later image success will not treat the icon
                    // as ready.
                    iconImageLoaded = false;
                    isIconImageLoadError = true;

                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        if (exception != null && !TextUtils.isEmpty(exception.getMessage())) {
                            StatAgent.onEvent(context, "sdk101_home_app_pic_load_error", exception.getMessage());
                        }

                        if (adListener != null) {
                            StringBuilder errorMsg = new StringBuilder();
                            errorMsg.append("BaseNative imageLoadError(): ");
                            if (exception != null) {
                                errorMsg.append(exception.getMessage());
                            }

                            adListener.onImageLoadError(iconUrl, errorMsg.toString());

                            // onImageLoadError is sent for every failure, but onAdLoadError only
                            // when the big image has already failed too. It therefore fires once,
                            // from whichever failure comes second.
                            if (isBigImageLoaError) {
                                adListener.onAdLoadError(getPlatform(), errorMsg.toString());
                            }
                        }
                    } else {
                        // Non-home ads substitute a bundled icon and still notify the ready
                        // listener, so the caller gets a bitmap to show; adListener is not told of
                        // the failure.
                        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad_load_icon);

                        if (iconBitmapReadyListener != null) {
                            iconBitmapReadyListener.iconBitmapReady(BaseNativeAd.this, iconBitmap);
                            iconBitmapReadyListener = null;
                        }
                    }
                }
            });
        }
    }

    void loadImageBitmap() {
        loadImageBitmap(null);
    }

    /**
     * Mirrors loadIconBitmap for imageUrl.
     */
    void loadImageBitmap(final String filePath) {
        // Same empty-URL rule as the icon: no request and no callbacks.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageAgent.loadImage(context.getApplicationContext(), imageUrl, new ImageLoaderListener() {
                @Override
                public void imageLoaded(Bitmap bitmap) {
                    imageBitmap = bitmap;
                    bigImageLoaded = true;

                    if (imageBitmapReadyListener != null) {
                        imageBitmapReadyListener.imageBitmapReady(BaseNativeAd.this, bitmap);
                        imageBitmapReadyListener = null;
                    }

                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        StatAgent.onEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(filePath)) {
                            try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                                if (filePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                } else if (filePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fileOutputStream);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                }
                                fileOutputStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Unlike the icon path, this check sits outside the HomeNativeAd branch.
                    // onBitmapLoaded itself still does nothing for other ads.
                    if (iconImageLoaded && adListener != null) {
                        onBitmapLoaded();
                    }
                }

                @Override
                public void imageLoadError(Exception exception) {
                    bigImageLoaded = false;
                    isBigImageLoaError = true;

                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        if (exception != null && !TextUtils.isEmpty(exception.getMessage())) {
                            StatAgent.onEvent(context, "sdk101_home_app_pic_load_error", exception.getMessage());
                        }

                        if (adListener != null) {
                            StringBuilder errorMsg = new StringBuilder();
                            errorMsg.append("BaseNative imageLoadError(): ");
                            if (exception != null) {
                                errorMsg.append(exception.getMessage());
                            }

                            adListener.onImageLoadError(imageUrl, errorMsg.toString());

                            // Sends onAdLoadError only if the icon already failed, so exactly one
                            // of the two failure paths reports it.
                            if (isIconImageLoadError) {
                                adListener.onAdLoadError(getPlatform(), errorMsg.toString());
                            }
                        }
                    } else {
                        // Non-home ads fall back to a bundled default image and hand it to the
                        // ready listener.
                        imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_default_image);

                        if (imageBitmapReadyListener != null) {
                            imageBitmapReadyListener.imageBitmapReady(BaseNativeAd.this, imageBitmap);
                            imageBitmapReadyListener = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports the finished ad to adListener, only for HomeNativeAd. Both callers have already
     * checked that adListener is non-null.
     */
    private void onBitmapLoaded() {
        if (this instanceof HomeNativeAd) {
            long delayMills = ((HomeNativeAd) this).getHomeAdReturnDelayMills();
            // A delay of 500 posts the report to run 500 ms later. A delay of 0 or any negative
            // value reports at once.
            if (delayMills > 0) {
                AdSdkManager.postDelay(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at run time because adListener can be cleared during the
                        // delay.
                        if (adListener != null) {
                            adListener.onLoaded(BaseNativeAd.this);
                        }
                    }
                }, delayMills);
            } else {
                adListener.onLoaded(this);
            }
        }
    }

}
