/*
 * resetVpnSdk uses reflection to null the SDK's private static singletons, and sets the public
 * user and test-server fields directly, so the next start builds them on the current Application.
 * waitFor polls a condition and idles the main looper between polls. Under Robolectric's paused
 * looper, work the SDK's threads post to the main thread only runs when the looper is idled.
 */
package co.mellevel.lib.support;

import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps an app's static fields from one test to the next, so the VPN SDK's singletons
 * would stay bound to an earlier test's Application. Tests that start the SDK clear them first.
 */
public class VpnTestSupport {

    public static void resetVpnSdk() throws Exception {
        clear(VpnAgent.class, "instance");
        clear(VpnSharePref.class, "sInstance");
        clear(VpnActivateReceiver.class, "sObserverList");
        clear(VpnActivateReceiver.class, "sActivateReceiver");
        // These VpnData fields are public, so they are set directly; reflection is needed only for
        // the private fields above.
        VpnData.user = null;
        VpnData.testServer = null;
    }

    /**
     * Runs the paused main looper while the SDK's threads work, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // The multiply is done in long, so 30 seconds gives 30000 ms added to the current time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs main-thread work posted by the final background step before the
        // condition is checked one more time.
        shadowOf(Looper.getMainLooper()).idle();
        // If the condition is still false once the deadline has passed, the test fails with "timed
        // out".
        assertTrue("timed out", condition.call());
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver works because every field cleared here is static; a renamed field throws
        // NoSuchFieldException, so the reset fails loudly instead of skipping a field.
        field.set(null, null);
    }
}
