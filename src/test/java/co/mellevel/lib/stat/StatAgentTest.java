/*
 * Follows one event from StatAgent's SQLite cache to the analytics libraries. The test first puts
 * StatAgent into a no-session state through reflection, logs an event, and waits for the stat
 * thread to write it to the database. It then starts the SDKs and a session and waits for the row
 * to disappear once the event has reached FlurryAgent and Answers. The helpers read the database
 * rows and the recorded events.
 */
package co.mellevel.lib.stat;

import android.os.Looper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {

    @Test
    public void eventWithoutSessionIsCachedInSqliteThenReportedAndDeletedOnceSessionStarts() throws Exception {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // a fresh process: no session yet, no stat thread (an earlier test's, or the one a start with the policy
        // agreed left flushing, is ended first)
        Field thread = StatAgent.class.getDeclaredField("sStatThread");
        thread.setAccessible(true);
        // An existing stat thread is quit and joined for up to 2 s, so it cannot write to the
        // cache while the test starts from nothing.
        StatThread old = (StatThread) thread.get(null);
        if (old != null) {
            old.quit();
            old.join(2000);
        }
        // -1 is the no-session value the test relies on, so that onEvent caches the event instead
        // of reporting it.
        reset("sFlurrySessionStartedTimeStamp", -1L);
        reset("sStatThread", null);

        StatAgent.onEvent(app, "stat_test_cached", "from", "test");
        idle(5); // the stat thread writes its cache to SQLite 4 s after the last event
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cached("stat_test_cached");
            }
        });
        // While the event is only cached, it must not have reached FlurryAgent.
        assertTrue(flurryParams("stat_test_cached") == null);

        // the next start: StatAgent.init and the agent's session, which flushes the cache
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        StatAgent.onResume(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !cached("stat_test_cached");
            }
        });
        assertEquals("test", flurryParams("stat_test_cached").get("from"));
        CustomEvent answers = null;
        // The last Answers event with this name is kept; a null here fails the check below.
        for (CustomEvent event : Answers.LOGGED) {
            if ("stat_test_cached".equals(event.name)) answers = event;
        }
        assertEquals("test", answers.attributes.get("from"));

        // with the session active an event is reported at once, not cached
        StatAgent.onEvent(app, "stat_test_live");
        // A live event without parameters is expected to be logged with an empty map rather than
        // none.
        assertTrue(flurryParams("stat_test_live").isEmpty());
    }

    private static void reset(String name, Object value) throws Exception {
        Field field = StatAgent.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Scans every cached row on each call; true while any row still carries the event id.
     */
    private static boolean cached(String eventId) {
        for (StatItem row : StatDbUtils.getStatItemList()) {
            if (eventId.equals(row.eventId)) return true;
        }
        return false;
    }

    /**
     * Returns the parameters of the last logged event with that id, or null if it was never
     * logged.
     */
    private static Map<String, String> flurryParams(String eventId) {
        Map<String, String> params = null;
        for (Map.Entry<String, Map<String, String>> event : FlurryAgent.LOGGED) {
            if (eventId.equals(event.getKey())) params = event.getValue();
        }
        return params;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The stat thread runs on its own looper in real time. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Unlike AdTestSupport.waitFor, this does not idle the main looper, and it gives up after
        // 500 rounds of 20 ms, about 10 s.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }
}
