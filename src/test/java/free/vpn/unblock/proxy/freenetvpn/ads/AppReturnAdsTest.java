/*
 * Exercises the ad shown when the user returns to the app. Each test starts the app through
 * AdTestSupport, marks an ad as pending with the last ad 31 s ago, and then sets up an activity,
 * which triggers the return check. The first test expects the app_return native ad to load and
 * open FullNativeAdActivity. The second preloads that ad so a loading dialog shows, and destroying
 * an unrelated screen must not stop the ad from closing it. The third expects no ad at all for a
 * VIP user.
 */
package free.vpn.unblock.proxy.freenetvpn.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.ad.support.AdTestSupport;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.VpnData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.view.DisconnectAdView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppReturnAdsTest {

    @After
    public void tearDown() {
        // VpnData.user is static; the VIP user set in vipUserGetsNoAds would otherwise make later
        // tests see a VIP.
        VpnData.user = null;
    }

    /** Back in the app 30 s after leaving with an ad pending: the app_return ad loads and shows full screen. */
    @Test
    public void returnAdLoadsAndShowsInFullNativeAdActivity() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        leftWithPendingAd(app);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ad loads asynchronously, so the test polls until a start is queued before taking the
        // intent.
        AdTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullNativeAdActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the ad page from the captured intent, since Robolectric records starts but does
        // not launch them.
        FullNativeAdActivity page = Robolectric.buildActivity(FullNativeAdActivity.class, intent).setup().get();
        assertFalse(page.isFinishing());
        TextView headline = page.findViewById(R.id.admobRootView).findViewById(R.id.ad_headline);
        assertEquals("Ad admob-native-return", headline.getText().toString());
        assertTrue(headline.isShown());
    }

    /** A screen is destroyed while the loading dialog waits for the cached ad: the ad still closes the dialog. */
    @Test
    public void loadingDialogClosesAfterAnotherScreenIsDestroyed() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        // The first loader fetches app_return ahead of time. The second, with setForShow(false),
        // only reads the cache, and the wait guarantees the ad is cached before the return is
        // triggered.
        new AdLoader.AdRequestBuilder(app).setPlacementName("app_return").build().load();
        AdLoader cache = new AdLoader.AdRequestBuilder(app).setPlacementName("app_return").setForShow(false).build();
        AdTestSupport.waitFor(() -> cache.getCachedAd() != null);
        leftWithPendingAd(app);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The screen destroyed here is not the one showing the dialog; its onDestroy must not
        // cancel the pending show.
        Robolectric.buildActivity(Activity.class).create().destroy();
        // Runs 1000 ms of posted work so the dialog's wait can finish.
        AdTestSupport.idle(1000);
        assertEquals(FullNativeAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(loading.isShowing());
    }

    @Test
    public void vipUserGetsNoAds() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        new AdLoader.AdRequestBuilder(app).setPlacementName("vpn_disconnected").build().load();
        AdLoader cache = new AdLoader.AdRequestBuilder(app).setPlacementName("vpn_disconnected").setForShow(false).build();
        AdTestSupport.waitFor(() -> cache.getCachedAd() != null);
        BaseAd ad = cache.getCachedAd();

        VipInfo vipInfo = new VipInfo();
        // One day in ms, 86400000, of remaining VIP time.
        vipInfo.setRemainTime(24 * 3600 * 1000L);
        VpnData.user = new VpnUser();
        VpnData.user.setVipInfo(vipInfo);
        leftWithPendingAd(app);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives any ad 4 s to appear before asserting that none was started.
        AdTestSupport.idle(4000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Even with a loaded vpn_disconnected ad in hand, the disconnect view must refuse to show
        // it to a VIP user.
        assertFalse(new DisconnectAdView(activity).showAd("vpn_disconnected", (BaseNativeAd) ad));
    }

    /**
     * Sets the two app fields the return check reads; moving the last ad time 31 s back puts it
     * past the 30 s gap without the test sleeping.
     */
    private static void leftWithPendingAd(AppContext app) {
        app.setPendingAd(true);
        app.setLastAdTime(System.currentTimeMillis() - 31 * 1000L);
    }
}
