/*
 * Turns the home native ad into a full-screen placement. Loading is inherited from HomeNativeAd,
 * and show() opens HomeAdActivity, passing the placement name so that the activity can display the
 * ad.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.ui.HomeAdActivity;
import co.mellevel.lib.ad.util.LogUtil;

/**
 * 主界面全屏广告
 */

public class HomeFullAd extends HomeNativeAd {
    private static final String TAG = "HomeFullAd";

    public HomeFullAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getPlatform() {
        return "full_home";
    }

    @Override
    public boolean show() {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "show()");
        }
        Intent intent = new Intent(context, HomeAdActivity.class);
        intent.putExtra("ad_placement", getPlacementName());
        // NEW_TASK allows starting from a non-Activity context. SINGLE_TOP reuses an instance
        // already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Returns true as soon as the activity is requested, without checking isLoaded.
        return true;
    }
}
