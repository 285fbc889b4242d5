/*
 * Shows a cached HomeFullAd full screen. onCreate fetches it through an AdLoader limited to the
 * full_home platform for the placement in the ad_placement extra, then picks one of three layouts
 * from its layoutType and binds the ad's text and bitmaps. AdSdkManager.sFullAdShowing is true
 * from a successful display until onBackPressed, which the close button also triggers. That path
 * unregisters the view, reports onClose and asks the ad to load again.
 */
package co.mellevel.lib.ad.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.request.AdLoader;

public class HomeAdActivity extends Activity implements View.OnClickListener {

    private ImageView imageViewAdPic;
    private HomeFullAd homeFullAd;
    private static final int LAYOUT_TYPE_STORE = 2;
    private static final int LAYOUT_TYPE_INTERSTITIAL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty placement, no cached HomeFullAd, missing bitmaps for the
        // non-interstitial layouts, or any exception while building the view all end with
        // finish().
        String placeName = getIntent().getStringExtra("ad_placement");
        try {
            if (!TextUtils.isEmpty(placeName)) {
                AdLoader adLoader = new AdLoader.AdRequestBuilder(getApplicationContext())
                        .setPlacementName(placeName).setIncludedPlatforms("full_home").build();
                BaseAd baseAd = adLoader.getCachedAd();
                if (baseAd != null && baseAd instanceof HomeFullAd) {
                    homeFullAd = (HomeFullAd) baseAd;
                    // Layout type 3 shows only the image and is not gated on the bitmaps; the
                    // store and normal layouts need both the icon and the image bitmap.
                    if (homeFullAd.layoutType == LAYOUT_TYPE_INTERSTITIAL) {
                        setContentView(R.layout.activity_home_ad3);
                        setInterstitialAd();
                    } else {
                        if (homeFullAd.iconBitmap != null && homeFullAd.imageBitmap != null) {
                            if (homeFullAd.layoutType == LAYOUT_TYPE_STORE) {
                                setContentView(R.layout.activity_home_ad2);
                                setAdViewStore();
                            } else {
                                setContentView(R.layout.activity_home_ad1);
                                setAdViewNormal();
                            }
                        } else {
                            finish();
                            return;
                        }
                    }

                    // onAdDisplayed and the showing flag are reached only after a layout has been
                    // bound.
                    if (homeFullAd.adListener != null) {
                        homeFullAd.adListener.onAdDisplayed();
                    }
                    AdSdkManager.sFullAdShowing = true;
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception ignored) {
            finish();
        }
    }


    private void setAdViewStore() {
        // Must run first, because setBaseAdView assigns the imageViewAdPic field used below.
        setBaseAdView();

        TextView ratingTextView = findViewById(R.id.ratingTextView);
        ratingTextView.setText(String.valueOf(homeFullAd.rating));
        TextView downloadTextView = findViewById(R.id.downloadTextView);
        downloadTextView.setText(homeFullAd.download);


        RoundedBitmapDrawable roundedImageDrawable = RoundedBitmapDrawableFactory.create(getResources(), homeFullAd.imageBitmap);
        // 3 dp converted with the system display density, e.g. 6 px at density 2.
        roundedImageDrawable.setCornerRadius(3 * Resources.getSystem().getDisplayMetrics().density);
        imageViewAdPic.setImageDrawable(roundedImageDrawable);
    }

    private void setAdViewNormal() {
        setBaseAdView();
        imageViewAdPic.setImageBitmap(homeFullAd.imageBitmap);
        ((ImageView) findViewById(R.id.imageViewAdPicShadow)).setImageBitmap(homeFullAd.imageBitmap);
    }

    /**
     * Looks up views in the layout set by setContentView, so it must follow that call. Only
     * layoutInstall is registered with the ad for interaction, while the close button is routed to
     * onClick.
     */
    private void setBaseAdView() {
        imageViewAdPic = findViewById(R.id.imageViewAdPic);
        View layoutInstall = findViewById(R.id.layoutInstall);
        ImageView imageViewAdIcon = findViewById(R.id.imageViewAdIcon);
        TextView textViewAppName = findViewById(R.id.textViewAppName);
        TextView textViewAppDesc = findViewById(R.id.textViewAppDesc);
        TextView textViewAction = findViewById(R.id.textViewAction);
        View closeAdImageView = findViewById(R.id.closeAdImageView);
        closeAdImageView.setOnClickListener(this);

        textViewAppName.setText(homeFullAd.adTitle);
        textViewAppDesc.setText(homeFullAd.adDescription);
        textViewAction.setText(homeFullAd.callAction);
        imageViewAdIcon.setImageBitmap(homeFullAd.iconBitmap);
        homeFullAd.registerViewForInteraction(layoutInstall);
    }

    private void setInterstitialAd() {
        View closeAdImageView = findViewById(R.id.closeAdImageView);
        closeAdImageView.setOnClickListener(this);
        // A local lookup of adImageView; the imageViewAdPic field is not set for this layout.
        ImageView imageViewAdPic = findViewById(R.id.adImageView);
        imageViewAdPic.setImageBitmap(homeFullAd.imageBitmap);
        homeFullAd.registerViewForInteraction(imageViewAdPic);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeAdImageView) {
            // Closing goes through onBackPressed, so the close button and the back key share one
            // cleanup path.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // homeFullAd is nulled at the end, so a second back press skips the cleanup.
        if (homeFullAd != null) {
            homeFullAd.unregisterView();
            if (homeFullAd.adListener != null) {
                homeFullAd.adListener.onClose();
            }

            AdSdkManager.sFullAdShowing = false;
            homeFullAd.reload();
            homeFullAd = null;
        }
        // Any exception thrown while finishing is swallowed.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }
}
