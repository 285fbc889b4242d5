/*
 * Verifies that AdLoader answers a placement with exactly one ad or one error through its listener
 * under each LoadStrategy, and that a placement with a return delay answers an ad's refilled
 * cached copy. Placements come from the app's own configuration after AdTestSupport.startApp, or
 * from a JSON config published with AdTestSupport.parseConfig; every load goes through
 * AdTestSupport.load, which waits until the listener reports.
 */
package co.mellevel.lib.ad.request;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.support.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    /** Without the Facebook app the FB entries fail, so each placement answers with AdMob or the error. */
    @Test
    public void placementLoadsWithBothStrategiesAndAnswersTheAdOrTheError() throws Exception {
        AppContext app = AdTestSupport.startApp(false);

        for (AdLoader.LoadStrategy strategy : AdLoader.LoadStrategy.values()) {
            // ORDER_FIRST is checked on splash and every other strategy on vpn_disconnected; with
            // the Facebook app absent, both are expected to reach an AdMob advanced native ad.
            String placement = strategy == AdLoader.LoadStrategy.ORDER_FIRST ? "splash" : "vpn_disconnected";
            String[] error = new String[1];
            BaseAd ad = AdTestSupport.load(new AdLoader.AdRequestBuilder(app).setPlacementName(placement)
                    .setLoadStrategy(strategy), error);
            assertTrue(strategy + " " + error[0], ad instanceof AdmobAdvancedNativeAd);
            assertEquals(placement, ad.getPlacementName());

            // Clearing the slot makes the wait in AdTestSupport.load depend on this request alone,
            // since a leftover message would end that wait at once.
            error[0] = null;
            // Limiting the request to native_fb leaves only entries that need the Facebook app, so
            // no ad comes back and the error is expected to name the missing app.
            assertNull(AdTestSupport.load(new AdLoader.AdRequestBuilder(app).setPlacementName(placement)
                    .setIncludedPlatforms("native_fb").setLoadStrategy(strategy), error));
            assertTrue(strategy + " " + error[0], error[0].contains("FB app is not installed"));
        }
    }

    /** With a return delay, an entry whose own ad is used up but whose refilled copy is ready answers that copy. */
    @Test
    public void delayedReturnAnswersTheRefilledCachedCopy() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        // The placement has a single full_admob entry, a 500 ms return delay and auto_reload; its
        // first ad object is the one the test tracks.
        final BaseAd ad = AdTestSupport.parseConfig("{\"ad_placement\":{\"vpn_connected_full\":{"
                + "\"return_delay_mills\":500,\"auto_reload\":true,\"config\":[\"full\"]}},"
                + "\"id_config\":{\"full\":{\"type\":\"full_admob\",\"id\":\"admob-full\"}}}")
                .get("vpn_connected_full").getAds().get(0);
        new AdLoader.AdRequestBuilder(app).setPlacementName("vpn_connected_full").build().load();
        AdTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.isReadyToShow();
            }
        });
        // the app shows it (its one show), which refills its cache
        assertSame(ad, new AdLoader.AdRequestBuilder(app).setPlacementName("vpn_connected_full").build().getCachedAd());
        // Waits until the refilled copy attached to the original ad has finished loading.
        AdTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.getCachedAd() != null && ad.getCachedAd().isReadyToShow();
            }
        });

        String[] error = new String[1];
        // The original ad has used its one show, so the delayed return is expected to hand over
        // its ready cached copy; any error text becomes the assertion message.
        BaseAd loaded = AdTestSupport.load(new AdLoader.AdRequestBuilder(app).setPlacementName("vpn_connected_full"), error);
        assertSame(error[0], ad.getCachedAd(), loaded);
    }
}
