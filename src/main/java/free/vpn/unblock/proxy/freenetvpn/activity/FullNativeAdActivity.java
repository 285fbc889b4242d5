/*
 * Shows a cached native ad for the "app_return" placement on a full page and keeps it current
 * across the activity lifecycle. initData takes a cached ad from an AdLoader and passes it to
 * showAd. For an AdmobAdvancedNativeAd, showAd lets the ad inflate its own view into the root
 * layout. For any other ad, it fills this page's views with the ad's title, description, call to
 * action and bitmaps. currentAd and adClicked are shared state: a click sets adClicked and reloads
 * the ad, and onResume then rebinds the ad or closes the page if no loaded ad is left. onStop
 * reloads the ad when the VPN is connected and there was no click, and onDestroy detaches the ad's
 * callbacks.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.IconBitmapReadyListener;
import co.mellevel.lib.ad.native_ad.ImageBitmapReadyListener;
import co.mellevel.lib.ad.request.AdLoader;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.freenetvpn.R;

public class FullNativeAdActivity extends BaseStatActivity {
    private ConstraintLayout rootLayout;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private FrameLayout adChoiceLayout;
    private ContentLoadingProgressBar loadingView;
    /**
     * The ad now on screen, or null before showAd runs; the bitmap callbacks compare against this
     * reference to ignore ads that have been replaced.
     */
    private BaseNativeAd currentAd;
    private Space actionSpace;
    private Space adSpaceView;

    /**
     * Set by the ad's click listener. It makes onResume rebind the reloaded ad and stops onStop
     * from starting a second reload.
     */
    private boolean adClicked = false;


    @Override
    public int getLayoutId() {
        return R.layout.activity_full_native_ad;
    }

    @Override
    public void initView() {
        rootLayout = findViewById(R.id.rootView);
        adPicView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        appNameView = findViewById(R.id.textViewAppName);
        appDescView = findViewById(R.id.textViewAppDesc);
        actionView = findViewById(R.id.textViewAction);
        loadingView = findViewById(R.id.progressForwardingAd);
        adChoiceLayout = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpaceView = findViewById(R.id.adSpaceView);
    }

    @Override
    public void initData() {
        // The placement name and excluded platform names choose which cached ad is returned.
        // Anything that is not a BaseNativeAd is ignored, which leaves currentAd null so onResume
        // closes the page.
        AdLoader loader = new AdLoader.AdRequestBuilder(this).setPlacementName("app_return")
                .setExcludedPlatforms("full_fb",
                        "full_admob",
                        "full_home")
                .build();

        BaseAd ad = loader.getCachedAd();
        if (ad != null && ad instanceof BaseNativeAd) {
            showAd((BaseNativeAd) ad);
        }
    }


    /**
     * Takes a View argument, the signature used for layout onClick handlers; an exception thrown
     * by finish is logged instead of crashing.
     */
    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes the page when no ad was shown or the shown ad is no longer loaded; this also
        // covers the first resume after initData found no usable cached ad.
        if (currentAd == null || !currentAd.isLoaded()) {
            finish();
            return;
        }

        // A click made the ad reload itself, so coming back to the page binds the new content into
        // the views.
        if (adClicked) {
            showAd(currentAd);
        }
    }


    private void showAdViews() {
        adPicView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        appDescView.setVisibility(View.VISIBLE);
        // The spinner stays hidden in both states; only the click listener in the non-AdMob branch
        // of showAd shows it.
        loadingView.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionView.setVisibility(View.VISIBLE);
    }

    private void hideAdViews() {
        adPicView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        appNameView.setVisibility(View.INVISIBLE);
        appDescView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.INVISIBLE);
    }


    private void showAd(final BaseNativeAd ad) {
        // Unregister the previous ad's views before binding another ad, so the old ad stops
        // tracking clicks on these views.
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // Remove any view left by an earlier AdMob-style ad, so repeated showAd calls don't stack
        // ad views in rootLayout.
        View rootView = findViewById(R.id.admobRootView);
        if (rootView != null) {
            rootLayout.removeView(rootView);
        }


        if (ad instanceof AdmobAdvancedNativeAd) {
            // This ad type brings its own layout. The page's own views are hidden, and the ad
            // receives rootLayout, two layout ids and adSpaceView's layout params to size itself.
            hideAdViews();
            ViewGroup.LayoutParams params = adSpaceView.getLayoutParams();
            ((AdmobAdvancedNativeAd)ad).displayAdView(rootLayout, R.layout.layout_return_admob_install, R.layout.layout_return_admob_content, params);

            ad.setAdListener(new AdListenerAdapter() {
                @Override
                public void onClick() {
                    super.onClick();

                    adClicked = true;
                    ad.reload();
                }
            });

            currentAd = ad;
            // Reset so that onResume does not rebind again until the next click.
            adClicked = false;

        } else {
            showAdViews();
            // Clear any earlier AdChoices view before adding one for this ad.
            adChoiceLayout.removeAllViews();
            NativeAd nativeAd = ((FbNativeAd) ad).getFbNativeAd();
            if (nativeAd != null) {
                adChoiceLayout.addView(new AdChoicesView(this, nativeAd, true));
            }

            appNameView.setText(ad.adTitle);
            if (!TextUtils.isEmpty(ad.adDescription)) {
                appDescView.setText(ad.adDescription);
            } else {
                // With no description the field is hidden, so the previous ad's text is not left
                // on screen.
                appDescView.setVisibility(View.INVISIBLE);
            }
            actionView.setText(ad.callAction);

            // Icon order: use a ready bitmap that is not recycled; otherwise show a fixed icon
            // when there is no URL; otherwise show a loading icon and wait for the download
            // callback. The main image below follows the same steps.
            if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
                adIconView.setImageBitmap(ad.iconBitmap);
            } else {
                if (TextUtils.isEmpty(ad.iconUrl)) {
                    adIconView.setImageResource(R.drawable.ad_load_icon);
                } else {
                    adIconView.setImageResource(R.drawable.native_ad_load_icon);
                    ad.setIconBitmapReadyListener(new IconBitmapReadyListener() {
                        @Override
                        public void iconBitmapReady(BaseNativeAd ad, Bitmap iconBitmap) {
                            // The callback can arrive after another ad has replaced this one; the
                            // identity check stops a late bitmap from overwriting the newer ad's
                            // icon.
                            if (currentAd != null && currentAd == ad) {
                                adIconView.setImageBitmap(iconBitmap);
                            }
                        }
                    });
                }
            }

            if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
                adPicView.setImageBitmap(ad.imageBitmap);
            } else {
                if (TextUtils.isEmpty(ad.imageUrl)) {
                    adPicView.setImageResource(R.drawable.native_ad_default_image);
                } else {
                    adPicView.setImageResource(R.drawable.native_ad_load_image);
                    ad.setImageBitmapReadyListener(new ImageBitmapReadyListener() {
                        @Override
                        public void imageBitmapReady(BaseNativeAd ad, Bitmap imageBitmap) {
                            if (currentAd != null && currentAd == ad) {
                                adPicView.setImageBitmap(imageBitmap);
                            }
                        }
                    });
                }
            }

            // Only the call-to-action view is registered, so only taps on it count as clicks on
            // this ad.
            ad.registerViewForInteraction(actionView);
            adClicked = false;

            ad.setAdListener(new AdListenerAdapter() {
                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    // On click, the ad is unregistered and the action button is swapped for the
                    // spinner while the ad reloads; onResume later rebinds because adClicked is
                    // true.
                    ad.unregisterView();
                    actionView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    ad.reload();
                }
            });
            currentAd = ad;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Empty the AdChoices container each time the page stops; a later showAd adds a new one.
        if (adChoiceLayout.getChildCount() > 0) {
            adChoiceLayout.removeAllViews();
        }

        // Reload only while the VPN is connected and there was no click, since a click has already
        // started a reload.
        if (VpnAgent.getInstance().isConnected() && !adClicked) {
            if (currentAd != null) {
                currentAd.reload();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Clear all three callbacks so the ad cannot call back into this destroyed activity or its
        // views.
        if (currentAd != null) {
            currentAd.setIconBitmapReadyListener(null);
            currentAd.setImageBitmapReadyListener(null);
            currentAd.setAdListener(null);
        }

        // AdMob-style ads also release the view they hold.
        if (currentAd != null && currentAd instanceof AdmobAdvancedNativeAd) {
            ((AdmobAdvancedNativeAd) currentAd).releaseViewHold();
        }

        super.onDestroy();
    }
}
