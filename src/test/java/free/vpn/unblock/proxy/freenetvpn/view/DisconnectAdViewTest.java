/*
 * Checks under Robolectric that one DisconnectAdView shows the native ads of three placements in
 * turn, alternating AdMob and Facebook ads. Each round loads an ad from a single platform and
 * waits until the placement's cache holds it. It then hands that ad to showAd and checks that the
 * headline carries the expected title and that the call-to-action is visible. All rounds share one
 * app and one view, so each round starts from the layout the previous ad left behind.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.ad.support.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisconnectAdViewTest {

    /**
     * As VpnStatusView does in its splash, connected and disconnected states: the placement's ad
     * is taken from the cache and shown in the panel's DisconnectAdView.
     */
    @Test
    public void splashConnectedAndDisconnectedAdsShowInTheView() throws Exception {
        AppContext app = AdTestSupport.startApp(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisconnectAdView view = new DisconnectAdView(activity);
        // The view has to be in the activity's window because isShown, used by the checks, is true
        // only for a view attached to a window with every ancestor visible.
        activity.setContentView(view);

        show(app, view, "splash", "native_advanced_admob", "Ad admob-native-splash");
        assertTrue(view.findViewById(R.id.admobRootView).isShown());
        // after an AdMob ad emptied the ad layout, a Facebook ad fills the panel's own views again
        show(app, view, "vpn_connected_native", "native_fb", "fb-native-connected");
        show(app, view, "vpn_disconnected", "native_advanced_admob", "Ad admob-native-disconnected");
    }

    private static void show(AppContext app, DisconnectAdView view, String placement, String platform, String title)
            throws Exception {
        // Starts loading an ad for the placement from the one named platform only, so the round
        // knows which network's layout the view must use; the call returns before the ad arrives.
        new AdLoader.AdRequestBuilder(app).setPlacementName(placement).setIncludedPlatforms(platform).build().loadAdAsync();
        final AdLoader cache = new AdLoader.AdRequestBuilder(app).setPlacementName(placement).setForShow(false).build();
        // The loader built just above serves only this poll of the placement's cache; the ad that
        // is shown is taken through a separate loader below.
        AdTestSupport.waitFor(() -> cache.getCachedAd() != null);

        BaseAd ad = new AdLoader.AdRequestBuilder(app).setPlacementName(placement).build().getCachedAd();
        // The cast holds only if the cached ad is a native one, and showAd must report that it
        // took the ad.
        assertTrue(view.showAd(placement, (BaseNativeAd) ad));
        AdTestSupport.idle(500);
        TextView headline = view.findViewById(R.id.ad_headline);
        assertTrue(headline.isShown());
        // The headline text doubles as the failure message, and the check is a substring match, so
        // the expected title also passes inside a longer text.
        assertTrue(headline.getText().toString(), headline.getText().toString().contains(title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_call_to_action).getVisibility());
    }
}
