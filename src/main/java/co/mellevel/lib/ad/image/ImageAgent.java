/*
 * Loads images over the network with Glide, either handing the decoded Bitmap to an
 * ImageLoaderListener or drawing it straight into an ImageView, and it also shows GIF resources.
 * Each public URL method turns its Activity or Context into a RequestManager for the application
 * context and hands off to one of two private methods that build the request. The display
 * overloads differ only in which placeholder and DiskCacheStrategy they pass down. The class keeps
 * no state, so calls are independent and may come in any order.
 */
package co.mellevel.lib.ad.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ImageAgent {

    public static void loadImage(FragmentActivity activity, String url,
                                 final ImageLoaderListener listener) {
        // Going through the application context keeps the request off the activity's lifecycle, so
        // it is not cancelled when this activity stops or is destroyed.
        loadImage(Glide.with(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Activity activity, String url,
                                 final ImageLoaderListener listener) {
        loadImage(Glide.with(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Context context, String url,
                                 final ImageLoaderListener listener) {
        loadImage(Glide.with(context.getApplicationContext()), url, listener);
    }

    /**
     * Builds a bitmap request into a bare SimpleTarget, so nothing is drawn and the result reaches
     * the caller only through the listener. With a null listener the image is still fetched, but
     * the result and any failure are dropped.
     */
    private static void loadImage(RequestManager requestManager, String url,
                                  final ImageLoaderListener listener) {
        requestManager.load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.imageLoaded(bitmap);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (listener != null) {
                            listener.imageLoadError(e);
                        }
                    }
                });
    }

    /**
     * Overloads without a strategy use DiskCacheStrategy.NONE. Overloads without a placeholder use
     * native_ad_default_image. displayTransparent and displayImageResult use DiskCacheStrategy.RESULT.
     */
    public static void displayImage(Context context, String url, ImageView imageView, int placeholderId) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, placeholderId);
    }

    public static void displayTransparent(Context context, String url, ImageView imageView) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, R.color.mobvista_transparent, DiskCacheStrategy.RESULT);
    }

    public static void displayImageResult(Context context, String url, ImageView imageView) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, DiskCacheStrategy.RESULT);
    }

    public static void displayImage(Context context, String url, ImageView imageView) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, DiskCacheStrategy.NONE);
    }

    public static void displayImage(Context context, String url, ImageView imageView, DiskCacheStrategy strategy) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, strategy);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int placeholderId, DiskCacheStrategy strategy) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, placeholderId, strategy);
    }

    /**
     * Reached only from the public four-argument displayImage, which is how that overload ends up
     * with DiskCacheStrategy.NONE.
     */
    private static void displayImage(RequestManager requestManager, String url, ImageView imageView, int placeholderId) {
        displayImage(requestManager, url, imageView, placeholderId, DiskCacheStrategy.NONE);
    }

    /**
     * asBitmap decodes a static image even if the URL points to an animated one, and dontAnimate
     * makes the loaded bitmap replace the placeholder without a transition.
     */
    private static void displayImage(RequestManager requestManager, String url, ImageView imageView, int placeholderId, DiskCacheStrategy strategy) {
        requestManager.load(url)
                .asBitmap()
                .diskCacheStrategy(strategy)
                .placeholder(placeholderId)
                .dontAnimate()
                .into(imageView);
    }

    public static void displayGif(Context context, int gifResId, ImageView imageView) {
        // Unlike the other methods, this passes the given context itself to Glide, so with an
        // activity context the request follows that activity's lifecycle. Integer.valueOf selects
        // Glide's resource-id load rather than a URL string.
        Glide.with(context).load(Integer.valueOf(gifResId))
                .asGif()
                .into(imageView);
    }
}
