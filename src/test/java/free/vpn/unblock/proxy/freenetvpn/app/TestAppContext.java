/*
 * Clears the AppPreferences singleton by reflection before the normal AppContext start-up runs, so
 * each test's Application starts with no preferences instance carried over from an earlier test.
 */
package free.vpn.unblock.proxy.freenetvpn.app;

import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import java.lang.reflect.Field;

/**
 * The Application the tests run (robolectric.properties). Robolectric keeps static fields from one
 * test to the next, so the preferences singleton an earlier test agreed the policy in would make
 * onCreate start the SDKs, racing the test's own start; a new process has no such singleton.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        try {
            Field field = AppPreferences.class.getDeclaredField("instance");
            field.setAccessible(true);
            // For a static field, the target object passed to set is ignored, so null is given.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails start-up here instead of leaving the old singleton
            // in place.
            throw new IllegalStateException(e);
        }
        // Runs after the reset, so super.onCreate sees no preferences instance from an earlier
        // test.
        super.onCreate();
    }
}
