package co.mellevel.lib.ad.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;

import com.a.a.d.b.b_2;
import com.a.a.h.a.c;
import com.a.a.h.b.g;
import com.a.a.i_2;
import com.a.a.l;

/**
 * Static helpers for ad images. Each kind of request is built in one private method, and the
 * public overloads only fill in the defaults.
 */
public class ImageAgent {

    /**
     * All three loadImage overloads get the request manager from the application context, whatever
     * kind of context is passed in.
     */
    public static void loadImage(FragmentActivity activity, String url,
                                 final ImageLoaderListener listener) {
        loadImage(i_2.b(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Activity activity, String url,
                                 final ImageLoaderListener listener) {
        loadImage(i_2.b(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Context context, String url,
                                 final ImageLoaderListener listener) {
        loadImage(i_2.b(context.getApplicationContext()), url, listener);
    }

    /**
     * Sends the result to a listener instead of a view. A null listener is allowed, and the bitmap
     * or error is then dropped.
     */
    private static void loadImage(l requestManager, String url,
                                  final ImageLoaderListener listener) {
        requestManager.a(url)
                .j()
                .a(new g<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, c<? super Bitmap> transition) {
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
     * Overloads without a strategy use b_2.NONE. Overloads without a placeholder use
     * native_ad_default_image. displayTransparent and displayImageResult use b_2.RESULT.
     */
    public static void displayImage(Context context, String url, ImageView imageView, int placeholderId) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, placeholderId);
    }

    public static void displayTransparent(Context context, String url, ImageView imageView) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, R.color.mobvista_transparent, b_2.RESULT);
    }

    public static void displayImageResult(Context context, String url, ImageView imageView) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, b_2.RESULT);
    }

    public static void displayImage(Context context, String url, ImageView imageView) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, b_2.NONE);
    }

    public static void displayImage(Context context, String url, ImageView imageView, b_2 strategy) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, strategy);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int placeholderId, b_2 strategy) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, placeholderId, strategy);
    }

    private static void displayImage(l requestManager, String url, ImageView imageView, int placeholderId) {
        displayImage(requestManager, url, imageView, placeholderId, b_2.NONE);
    }

    /**
     * Every public display overload ends here, so a change to this chain affects all of them.
     */
    private static void displayImage(l requestManager, String url, ImageView imageView, int placeholderId, b_2 strategy) {
        requestManager.a(url)
                .j()
                .a(strategy)
                .a(placeholderId)
                .c()
                .a(imageView);
    }

    /**
     * Unlike the other entry points, this uses the given context as is, not its application
     * context. The resource id is boxed to an Integer object.
     */
    public static void displayGif(Context context, int gifResId, ImageView imageView) {
        i_2.b(context).a(Integer.valueOf(gifResId))
                .k()
                .a(imageView);
    }
}
