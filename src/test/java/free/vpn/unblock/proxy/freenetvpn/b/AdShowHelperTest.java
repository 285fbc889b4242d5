/*
 * Checks full-screen ad pacing in AdShowHelper. With the last show time reset to 0, a loaded admob
 * interstitial shows and starts AdActivity. A second ad right after is refused and starts nothing.
 * Once the last show is set 61 s back, a show succeeds again.
 */
package free.vpn.unblock.proxy.freenetvpn.b;

import android.content.Intent;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.ad.support.AdTestSupport;

import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdShowHelperTest {

    /** As VpnStatusView.checkCachedFullAd: a full-screen ad shows, and the next one waits 60 s. */
    @Test
    public void fullScreenAdShowsThenWaitsForTheInterval() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        // The last show time is static and may be left over from another test; 0 puts it far in
        // the past, so the first showAd is not held back.
        AdShowHelper.setLastShowTime(0);
        AdLoader.AdRequestBuilder request = new AdLoader.AdRequestBuilder(app).setPlacementName("vpn_connected_full")
                .setIncludedPlatforms("full_admob");

        BaseAd ad = AdTestSupport.load(request, new String[1]);
        assertTrue(AdShowHelper.showAd(ad));
        // getNextStartedActivity also removes the start from the queue, so the null check below
        // sees only starts made after this one.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());

        ad = AdTestSupport.load(request, new String[1]);
        // Refused because well under 60 s has passed since the show just above.
        assertFalse(AdShowHelper.showAd(ad));
        assertNull(shadowOf(app).getNextStartedActivity());

        // the wall clock is not faked here: the last show is moved 61 s back
        AdShowHelper.setLastShowTime(System.currentTimeMillis() - 61 * 1000L);
        assertTrue(AdShowHelper.showAd(ad));
        assertEquals(AdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
