/*
 * Shared helpers for the ad tests: bring the app up, publish a test ad config, load a placement
 * through AdLoader, and wait on conditions. startApp must run first in each test, because the
 * other helpers read the AdConfigManager it leaves in place. waitFor underlies every wait,
 * alternating real sleeps with main looper idling so that both pool threads and posted callbacks
 * make progress.
 */
package co.mellevel.lib.ad.support;

import android.content.pm.PackageInfo;
import android.os.Looper;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's SDKs as AppContext does once the policy is agreed, with the ad singletons of
 * earlier tests (which hold an earlier Application) dropped first.
 */
public final class AdTestSupport {
    /**
     * With facebookInstalled, a package named com.facebook.katana is registered with the shadow
     * package manager before the SDKs start, so ad code that checks for that app finds it.
     */
    public static AppContext startApp(boolean facebookInstalled) throws Exception {
        String[][] singletons = {{"co.mellevel.lib.ad.config.AdConfigManager", "sInstance"},
                {"co.mellevel.lib.ad.config.AdPreferenceManager", "sInstance"},
                {"co.mellevel.lib.ad.AudioVolumeManager", "sInstance"},
                {"free.vpn.unblock.proxy.freenetvpn.ads.AppReturnAds", "instance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // Setting each static field to null drops the instance a previous test left behind.
            field.set(null, null);
        }
        final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        if (facebookInstalled) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.facebook.katana";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The policy flag is set before initSdks, matching the app's own start once the user
        // agrees.
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        StatAgent.onResume(app);
        // The ad config map fills asynchronously; startApp returns only once at least one
        // placement has been parsed, and otherwise fails on waitFor's timeout.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !configMap().isEmpty();
            }
        });
        return app;
    }

    /**
     * After startApp: parses the given com_config.default as a new AdConfigManager does (the other
     * remote defaults are absent meanwhile) and returns the map once published.
     */
    public static HashMap<String, AdPlacementAttr> parseConfig(String comConfig) throws Exception {
        // Drops the current AdConfigManager so that configMap's next getInstance call creates a
        // new one, which parses the defaults set below.
        Field field = AdConfigManager.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
        Map<String, String> defaults = new HashMap<>();
        defaults.put("com_config.default", comConfig);
        FirebaseRemoteConfig.getInstance().setDefaults(defaults);
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !configMap().isEmpty();
                }
            });
        } finally {
            // Re-runs the online config update even if the wait fails, so the single-entry
            // defaults do not stay in place afterwards.
            FirebaseConfigManager.updateOnlineConfig(RuntimeEnvironment.getApplication(), 0);
        }
        return configMap();
    }

    /**
     * The map is keyed by placement name, which is how parseConfig's callers look up
     * vpn_connected_full.
     */
    public static HashMap<String, AdPlacementAttr> configMap() {
        return AdConfigManager.getInstance(RuntimeEnvironment.getApplication(), 0, 0).getAdConfigMap();
    }

    /** Loads a placement as the app does and returns the ad its listener got (null on error). */
    public static BaseAd load(AdLoader.AdRequestBuilder builder, final String[] error) throws Exception {
        final BaseAd[] loaded = new BaseAd[1];
        // The listener only records: whichever of onAdLoaded or onError arrives first ends the
        // wait below, and the caller reads any message from its own error array.
        builder.setAdLoaderListener(new AdLoaderListener() {
            public void onAdLoaded(BaseAd ad) {
                loaded[0] = ad;
            }

            public void onError(String message) {
                error[0] = message;
            }
        }).build().load();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0] != null || error[0] != null;
            }
        });
        return loaded[0];
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by the given span and runs whatever falls due, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Pool threads run in real time; the main looper is idled in between. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep plus 10 ms of looper time, which is about 10 s of
        // real time before the test fails with timed out.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            idle(10);
        }
    }

    private AdTestSupport() {
    }
}
