/*
 * Checks that the config values the app ships reach the VIP trial check, and that unknown keys
 * give null. The first test starts the SDKs the way the app does, then changes the simulated
 * network country through Robolectric's TelephonyManager shadow. It checks that
 * VipUtil.isHideTryFree follows the country, that the shipped JSON has show set to true, and that
 * it needs no async fetch. The second test runs an online config update first, then checks that
 * all three lookups return null for a key that is not there.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.telephony.TelephonyManager;

import co.mellevel.lib.vip.utils.VipUtil;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseConfigManagerTest {

    /** The defaults are set as the app sets them: AppContext.initSdks once the policy is agreed. */
    @Test
    public void shippedValueReachesVipTrialCheck() throws Exception {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The same app gives opposite answers once only the country has changed, so the check
        // reads the network country on each call rather than keeping its first result.
        shadowOf(tm).setNetworkCountryIso("pk");
        assertTrue(VipUtil.isHideTryFree(app));
        shadowOf(tm).setNetworkCountryIso("us");
        assertFalse(VipUtil.isHideTryFree(app));
        assertTrue(FirebaseConfigManager.getOnlineJson("vip_hide_tryfree.json").getBoolean("show"));
        assertFalse(FirebaseConfigManager.isNeedAsync("vip_hide_tryfree.json"));
    }

    @Test
    public void missingKeyAnswersNull() {
        FirebaseConfigManager.updateOnlineConfig(RuntimeEnvironment.getApplication(), 0);
        assertNull(FirebaseConfigManager.getOnlineConfig("no_such_key.json"));
        assertNull(FirebaseConfigManager.getOnlineJson("no_such_key.json"));
        // This lookup takes the key without the .json suffix that the other two lookups use.
        assertNull(FirebaseConfigManager.getFirebaseConfigs("no_such_key"));
    }
}
