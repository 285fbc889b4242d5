/*
 * Wraps one AdMob advanced native ad request that returns either an app-install ad or a content
 * ad. The format is chosen on each load from remote config, or at random, and the result is bound
 * into an inflated view for that format. load() builds an AdLoader whose callbacks store the ad in
 * nativeAd, clear the loading flag, stamp the load time and start the icon and image bitmap
 * downloads. displayAdView then fills and attaches a view, reusing the previous one when it is
 * still in the same container. A new request is sent only once the held ad is gone or expired,
 * which reload forces by destroying the ad first.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AdmobAdvancedNativeAd extends BaseNativeAd {

    /**
     * Remote config object key, and the ad_type values it may hold; isRequestAppInstallAd uses
     * them to pick the format.
     */
    private static final String KEY_AD_TYPE = "ad_type";
    private static final String TYPE_APP_INSTALL_AD = "app_install_ad";
    private static final String TYPE_CONTENT_AD = "content_ad";
    private static final String KEY_ADMOB_ADVANCED_AD_CONFIG = "admob_advanced_ad_config";
    private String adId;
    /**
     * The last loaded ad, either a NativeAppInstallAd or a NativeContentAd; it is null until a
     * load succeeds and again after destroy.
     */
    private NativeAd nativeAd;
    /**
     * True from the moment a request is sent until a success or failure callback arrives; load
     * uses it to avoid sending a duplicate request.
     */
    private boolean loading = false;
    /**
     * The view most recently inflated by displayAdView, kept so a later display into the same
     * container can refill it; destroy(true) and releaseViewHold clear it.
     */
    private NativeAdView nativeAdView;

    /**
     * No request is sent here; call load to start one.
     */
    public AdmobAdvancedNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        init();
    }

    /**
     * Clears the base-class bitmaps, their ready listeners, the asset URLs and both timestamps, so
     * a later ad cannot pick up the assets or pending callbacks of an earlier one.
     */
    private void init() {
        iconBitmap = null;
        imageBitmap = null;
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;
        iconUrl = null;
        imageUrl = null;
        startLoadTimeStamp = 0;
        mLoadedTimeStamp = 0;
    }

    @Override
    public String getPlatform() {
        return "native_advanced_admob";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    /**
     * With the config present, a missing ad_type counts as app_install_ad and the match ignores
     * case, so "Content_Ad" gives false. A null config, or any other value such as "video", falls
     * through to a coin flip seeded with the current time.
     */
    private boolean isRequestAppInstallAd() {
        JSONObject config = FirebaseConfigManager.getFirebaseConfigs(KEY_ADMOB_ADVANCED_AD_CONFIG);
        if (config != null) {
            String adType = config.optString(KEY_AD_TYPE, TYPE_APP_INSTALL_AD);
            if (TYPE_APP_INSTALL_AD.equalsIgnoreCase(adType)) {
                return true;
            } else if (TYPE_CONTENT_AD.equalsIgnoreCase(adType)) {
                return false;
            }
        }

        return new Random(System.currentTimeMillis()).nextBoolean();
    }

    @Override
    public void load() {

        // An expired ad is not served; reload destroys it and requests a fresh one.
        if (isAdCachedExpired()) {
            reload();
            return;
        }

        // Skips a second request while one is in flight or while a valid ad is held.
        if (loading || isLoaded()) return;

        // The right-to-left resource flag puts the AdChoices icon top-left; otherwise it goes
        // top-right.
        boolean isRTL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
        AdLoader.Builder builder = new AdLoader.Builder(context, adId).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                loading = false;
                onLoadErrorStat(AdmobAdvancedNativeAd.this, errorCode);
                if (adListener != null) {
                    adListener.onAdLoadError(getPlatform(), "AdmobAdvancedNativeAd onAdFailedToLoad error code = " + errorCode);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                onClickStat(AdmobAdvancedNativeAd.this);

                if (adListener != null) {
                    adListener.onClick();
                }
                if (nativeAdView != null) {
                    nativeAdView.findViewById(R.id.progressForwarding).setVisibility(View.VISIBLE);
                    if (nativeAdView.findViewById(R.id.ad_call_to_action).getTag() == null) {
                        nativeAdView.findViewById(R.id.ad_call_to_action).setVisibility(View.GONE);
                    } else {
                        nativeAdView.findViewById(R.id.ad_call_to_action).setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                loading = false;
                mLoadedTimeStamp = System.currentTimeMillis();
                onLoadedStat(AdmobAdvancedNativeAd.this, -1);
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder()
                .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                .setAdChoicesPlacement(isRTL ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .setReturnUrlsForImageAssets(true)
                .build());

        // Only one format is registered per request, so the callback that fires decides whether
        // nativeAd holds an app-install ad or a content ad.
        if (isRequestAppInstallAd()) {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    loading = false;
                    resetShowedTime();
                    mLoadedTimeStamp = System.currentTimeMillis();
                    nativeAd = appInstallAd;
                    if (adListener != null) {
                        adListener.onLoaded(AdmobAdvancedNativeAd.this);
                    }

                    if (appInstallAd.getIcon() != null) {
                        iconUrl = appInstallAd.getIcon().getUri().toString();
                        loadIconBitmap();
                    }

                    // Only the first image is downloaded; any others are ignored.
                    List<NativeAd.Image> images = appInstallAd.getImages();
                    if (images != null && !images.isEmpty()) {
                        imageUrl = images.get(0).getUri().toString();
                        loadImageBitmap();
                    }
                }
            });
        } else {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    loading = false;
                    resetShowedTime();
                    mLoadedTimeStamp = System.currentTimeMillis();
                    nativeAd = nativeContentAd;
                    if (adListener != null) {
                        adListener.onLoaded(AdmobAdvancedNativeAd.this);
                    }

                    if (nativeContentAd.getLogo() != null) {
                        iconUrl = nativeContentAd.getLogo().getUri().toString();
                        loadIconBitmap();
                    }

                    List<NativeAd.Image> images = nativeContentAd.getImages();
                    if (images != null && !images.isEmpty()) {
                        imageUrl = images.get(0).getUri().toString();
                        loadImageBitmap();
                    }
                }
            });
        }

        // Requests from the listed test device receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("DF9B06494A4991B3B66C432204556525")
                .build();
        builder.build().loadAd(adRequest);
        // Load statistics are reported as soon as the request is sent, whatever its outcome.
        Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
        HashMap<String, String> map = new HashMap<>();
        map.put("country", Util.getCountryCode(context));
        StatAgent.onEvent(context, "sdk100_ad_user", map);
        Util.reportAdLoadStat(context);

        // The state is set after loadAd; the previous load time stays zero until a success
        // callback stamps a new one.
        loading = true;
        startLoadTimeStamp = System.currentTimeMillis();
        mLoadedTimeStamp = 0;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return nativeAd != null && !isAdCachedExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        init();
        loading = false;
        destroy(false);
        load();
    }

    @Override
    public void reloadToCache() {

    }

    @Override
    public void registerViewForInteraction(View view) {

    }

    @Override
    public void registerViewForInteraction(View view, List<View> list) {

    }

    @Override
    public void unregisterView() {
        adListener = null;
    }

    @Override
    public void destory() {
        adListener = null;
        destroy(true);
    }

    /**
     * Passes no layout params, so the container is emptied before the ad view is added.
     */
    public void displayAdView(ViewGroup container, int appInstallLayoutResId, int contentLayoutResId) {
        displayAdView(container, appInstallLayoutResId, contentLayoutResId, null);
    }

    /**
     * A resource ID of 0 selects the library's default layout for that format. Each call with a
     * loaded ad counts a display, even when the held view is only refilled. The held view is
     * reused only if it is still a direct child of this container and matches the ad's format;
     * otherwise a new view is inflated and becomes nativeAdView.
     */
    public void displayAdView(ViewGroup container, int appInstallLayoutResId, int contentLayoutResId, ViewGroup.LayoutParams lp) {
        if (appInstallLayoutResId == 0) {
            appInstallLayoutResId = R.layout.admob_ad_install;
        }

        if (contentLayoutResId == 0) {
            contentLayoutResId = R.layout.admob_ad_content;
        }

        // Until an ad has loaded, nothing is shown and no display is counted.
        if (nativeAd == null) return;
        onAdDisplayedStat(this);
        if (nativeAd instanceof NativeAppInstallAd) {
            if (nativeAdView != null && container.indexOfChild(nativeAdView) != -1 && nativeAdView instanceof NativeAppInstallAdView) {
                displayAppInstallAd((NativeAppInstallAdView) nativeAdView, (NativeAppInstallAd) nativeAd);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The view is inflated without a parent, and the layout root must be a
                // NativeAppInstallAdView or the cast throws.
                NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater.inflate(appInstallLayoutResId, null);
                nativeAdView = adView;
                displayAppInstallAd(adView, (NativeAppInstallAd) nativeAd);

                // With layout params the view is added beside the existing children; without them
                // the container is cleared first, so only the ad view remains.
                if (lp != null) {
                    container.addView(adView, lp);
                } else {
                    container.removeAllViews();
                    container.addView(adView);
                }
            }
        } else if (nativeAd instanceof NativeContentAd) {
            if (nativeAdView != null && container.indexOfChild(nativeAdView) != -1 && nativeAdView instanceof NativeContentAdView) {
                displayContentAdView((NativeContentAdView) nativeAdView, (NativeContentAd) nativeAd);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The content layout root must be a NativeContentAdView or the cast throws.
                NativeContentAdView contentAdView = (NativeContentAdView) inflater.inflate(contentLayoutResId, null);
                nativeAdView = contentAdView;
                displayContentAdView(contentAdView, (NativeContentAd) nativeAd);

                if (lp != null) {
                    container.addView(contentAdView, lp);
                } else {
                    container.removeAllViews();
                    container.addView(contentAdView);
                }
            }
        }
    }

    /**
     * Uses the default layouts and replaces the container's children.
     */
    public void displayAdView(ViewGroup container) {
        displayAdView(container, 0, 0, null);
    }

    /**
     * Uses the default layouts and adds the view with the given params, keeping the existing
     * children.
     */
    public void displayAdView(ViewGroup container, ViewGroup.LayoutParams lp) {
        displayAdView(container, 0, 0, lp);
    }

    /**
     * Registers each asset view with the ad view, then fills the text, badge, image, icon and
     * rating, and binds the ad last. The layout must contain ad_body, ad_call_to_action, ad_icon,
     * ad_stars and progressForwarding, since these are used without null checks.
     */
    private void displayAppInstallAd(final NativeAppInstallAdView adView, NativeAppInstallAd nativeAppInstallAd) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setImageView(adView.findViewById(R.id.ad_image));
        adView.setBodyView(adView.findViewById(R.id.ad_body));

        if (adView.getHeadlineView() != null) {
            TextView text = (TextView) adView.getHeadlineView();
            text.setText(nativeAppInstallAd.getHeadline());
        }

        TextView body = adView.findViewById(R.id.ad_body);
        body.setText(nativeAppInstallAd.getBody());

        if (adView.getCallToActionView() != null) {
            TextView action = (TextView) adView.getCallToActionView();
            action.setText(nativeAppInstallAd.getCallToAction());
        }

        // Undoes the state left by onAdLeftApplication, which hid the button and showed the
        // progress indicator.
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        adView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);

        // The badge is optional in the layout, and its drawable follows the right-to-left resource
        // flag.
        ImageView adBadgeImgView = adView.findViewById(R.id.adBadgeImgView);
        if (adBadgeImgView != null) {
            boolean isRTL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            if (isRTL) {
                adBadgeImgView.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadgeImgView.setImageResource(R.drawable.round_left_ad_flag);
            }
        }

        // If the image bitmap has not arrived, a ready listener fills it later. It does so only
        // while an ad and a held view still exist, so nothing is drawn after destroy(true) or
        // releaseViewHold.
        List<NativeAd.Image> images = nativeAppInstallAd.getImages();
        if (images != null && !images.isEmpty()) {
            if (imageBitmap != null) {
                ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
            } else {
                setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                    @Override
                    public void imageBitmapReady(BaseNativeAd nativeAd, Bitmap bitmap) {
                        if (AdmobAdvancedNativeAd.this.nativeAd != null && nativeAdView != null) {
                            ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
                        }
                    }
                });
            }
        }

        // An ad without an icon shows a placeholder drawable.
        if (nativeAppInstallAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.VISIBLE);
            ((ImageView) adView.getIconView()).setImageResource(R.drawable.ad_load_icon);
        } else {
            adView.getIconView().setVisibility(View.VISIBLE);
            // Icon uses the same deferred pattern as the image: the cached bitmap now, or the
            // ready listener later.
            if (iconBitmap != null) {
                ((ImageView) adView.getIconView()).setImageBitmap(iconBitmap);
            } else {
                setIconBitmapReadyListener(new IconBitmapReadyListener() {
                    @Override
                    public void iconBitmapReady(BaseNativeAd nativeAd, Bitmap bitmap) {
                        if (AdmobAdvancedNativeAd.this.nativeAd != null && nativeAdView != null) {
                            ((ImageView) adView.getIconView()).setImageBitmap(iconBitmap);
                        }
                    }
                });
            }
        }

        // Stars replace the body only when a rating exists and the body is empty. A rating of 4.5
        // with body "" shows the stars and hides the body; a rating of 4.5 with any body text
        // shows the body.
        if (nativeAppInstallAd.getStarRating() == null || !TextUtils.isEmpty(nativeAppInstallAd.getBody())) {
            adView.getStarRatingView().setVisibility(View.GONE);
            body.setVisibility(View.VISIBLE);
        } else {
            RatingBar stars = (RatingBar) adView.getStarRatingView();
            stars.setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            body.setVisibility(View.GONE);
        }

        // Binds the ad to the view after all asset views are registered and filled.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Mirrors displayAppInstallAd for content ads. The logo takes the icon slot, and there is no
     * star rating, so body visibility is left as the layout sets it.
     */
    private void displayContentAdView(final NativeContentAdView nativeContentAdView, NativeContentAd nativeContentAd) {
        nativeContentAdView.setHeadlineView(nativeContentAdView.findViewById(R.id.ad_headline));
        nativeContentAdView.setImageView(nativeContentAdView.findViewById(R.id.ad_image));
        nativeContentAdView.setCallToActionView(nativeContentAdView.findViewById(R.id.ad_call_to_action));
        nativeContentAdView.setLogoView(nativeContentAdView.findViewById(R.id.ad_icon));
        nativeContentAdView.setBodyView(nativeContentAdView.findViewById(R.id.ad_body));

        if (nativeContentAdView.getHeadlineView() != null) {
            TextView text = (TextView) nativeContentAdView.getHeadlineView();
            text.setText(nativeContentAd.getHeadline());
        }

        TextView body = nativeContentAdView.findViewById(R.id.ad_body);
        body.setText(nativeContentAd.getBody());

        ((TextView) nativeContentAdView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        // Undoes the button hide and progress indicator left by onAdLeftApplication.
        nativeContentAdView.getCallToActionView().setVisibility(View.VISIBLE);
        nativeContentAdView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);

        ImageView adBadgeImgView = nativeContentAdView.findViewById(R.id.adBadgeImgView);
        if (adBadgeImgView != null) {
            boolean isRTL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            if (isRTL) {
                adBadgeImgView.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadgeImgView.setImageResource(R.drawable.round_left_ad_flag);
            }
        }

        // Deferred image fill, as in the app-install case.
        List<NativeAd.Image> images = nativeContentAd.getImages();
        if (images != null && !images.isEmpty()) {
            if (imageBitmap != null) {
                ((ImageView) nativeContentAdView.getImageView()).setImageBitmap(imageBitmap);
            } else {
                setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                    @Override
                    public void imageBitmapReady(BaseNativeAd nativeAd, Bitmap bitmap) {
                        if (AdmobAdvancedNativeAd.this.nativeAd != null && nativeAdView != null) {
                            ((ImageView) nativeContentAdView.getImageView()).setImageBitmap(imageBitmap);
                        }
                    }
                });
            }
        }

        // A placeholder drawable is shown when the ad has no logo.
        if (nativeContentAd.getLogo() == null) {
            nativeContentAdView.getLogoView().setVisibility(View.VISIBLE);
            ((ImageView) nativeContentAdView.getLogoView()).setImageResource(R.drawable.ad_load_icon);
        } else {
            nativeContentAdView.getLogoView().setVisibility(View.VISIBLE);
            if (iconBitmap != null) {
                ((ImageView) nativeContentAdView.getLogoView()).setImageBitmap(iconBitmap);
            } else {
                setIconBitmapReadyListener(new IconBitmapReadyListener() {
                    @Override
                    public void iconBitmapReady(BaseNativeAd nativeAd, Bitmap bitmap) {
                        if (AdmobAdvancedNativeAd.this.nativeAd != null && nativeAdView != null) {
                            ((ImageView) nativeContentAdView.getLogoView()).setImageBitmap(iconBitmap);
                        }
                    }
                });
            }
        }

        // Binds the ad to the view after all asset views are registered and filled.
        nativeContentAdView.setNativeAd(nativeContentAd);
    }

    /**
     * Use this method to destroy the native ad
     *
     * @param clearView if true, the held reference to the displayed ad view is also cleared
     */
    public void destroy(boolean clearView) {
        // For an ad with video and a held view, the media view is detached before the ad is
        // destroyed. Afterwards nativeAd is nulled and init clears the bitmaps, URLs and
        // timestamps, so isLoaded turns false and load can request again.
        if (nativeAd != null) {
            if (nativeAd instanceof NativeAppInstallAd) {
                if (((NativeAppInstallAd) nativeAd).getVideoController().hasVideoContent() && nativeAdView != null) {
                    if (nativeAdView instanceof NativeAppInstallAdView) {
                        ((NativeAppInstallAdView) nativeAdView).setMediaView(null);
                    }

                    nativeAdView.setNativeAd(nativeAd);
                }

                ((NativeAppInstallAd) nativeAd).destroy();
            } else if (nativeAd instanceof NativeContentAd) {
                if (((NativeContentAd) nativeAd).getVideoController().hasVideoContent() && nativeAdView != null) {
                    if (nativeAdView instanceof NativeContentAdView) {
                        ((NativeContentAdView) nativeAdView).setMediaView(null);
                    }

                    nativeAdView.setNativeAd(nativeAd);
                }

                ((NativeContentAd) nativeAd).destroy();
            }

            nativeAd = null;
            init();
        }
        // reload passes false here, so a later displayAdView can refill the same view.
        if (clearView) {
            nativeAdView = null;
        }
    }

    /**
     * you should use this method to release view after displayAdView is called.
     * <p>
     * When you call displayAdView, the native ad will hold your nativeAdView reference. Thus if you want to
     * display your ad again, and you do not care when the previous ad view is released,
     * you should call this method to clear the reference of your nativeAdView
     */
    public void releaseViewHold() {
        nativeAdView = null;
    }
}
