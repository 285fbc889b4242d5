/*
 * Checks that a rewarded AdMob video still delivers its reward and close callbacks to the listener
 * it was shown with when reloadToCache runs during playback. The test starts the app without the
 * Facebook app, loads the ad, idles the main looper so the load can finish, shows it, refills the
 * cache, and idles again before counting the callbacks.
 */
package co.mellevel.lib.ad.interstitial;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.support.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdmobRewardVideoAdTest {

    /** A refill of the cache while this ad's video plays must not take its reward and close away. */
    @Test
    public void rewardOfTheShownVideoReachesItsListenerAfterReloadToCache() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        // Slot 0 counts onReward calls and slot 1 counts onRewardVideoClosed calls; an array lets
        // the anonymous listener update them.
        final int[] rewardedAndClosed = new int[2];
        AdmobRewardVideoAd ad = new AdmobRewardVideoAd(app, "admob-reward");
        ad.setRewardVideoListener(new AdmobRewardVideoAd.RewardVideoHelperListener() {
            public void onReward() {
                rewardedAndClosed[0]++;
            }

            public void onPlayBtnClicked(AdmobRewardVideoAd clickedAd) {
            }

            public void onRewardVideoClosed() {
                rewardedAndClosed[1]++;
            }

            public void onAdLoaded(BaseAd loadedAd) {
            }
        });
        ad.load();
        AdTestSupport.idle(100);
        assertTrue(ad.show());
        ad.reloadToCache();
        AdTestSupport.idle(100);

        assertEquals("rewarded", 1, rewardedAndClosed[0]);
        assertEquals("closed", 1, rewardedAndClosed[1]);
    }
}
