/*
 * Exercises two native ad types: a house ad whose load must end even when its remote config is
 * absent, and an AdMob express ad whose teardown must clear its view and its loaded flag. Both
 * tests start the app, call load, and poll with AdTestSupport.waitFor, which idles the main looper
 * between checks.
 */
package co.mellevel.lib.ad.native_ad;

import co.mellevel.lib.ad.support.AdTestSupport;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.Callable;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    /** Without home_ad_config.json a house ad load ends, it does not stay loading. */
    @Test
    public void houseAdLoadEndsWithoutItsConfig() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        // Replacing the remote defaults with an empty map is how this test takes the house ad's
        // config away.
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, String>());
        try {
            final HomeNativeAd ad = new HomeNativeAd(app, "home-test");
            ad.load();
            AdTestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !ad.isLoading();
                }
            });
        } finally {
            // Runs even when the wait times out, re-running the online config update so the
            // emptied defaults do not carry into later tests.
            FirebaseConfigManager.updateOnlineConfig(app, 0);
        }
    }

    /** The base class teardown releases the loaded express view. */
    @Test
    public void admobExpressAdTeardownDestroysItsView() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        final AdmobNativeAd ad = new AdmobNativeAd(app, "admob-express", 300, 250);
        ad.load();
        AdTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.isLoaded();
            }
        });

        ad.destory();
        assertNull(ad.getNativeExpressAdView());
        assertFalse(ad.isLoaded());
    }
}
