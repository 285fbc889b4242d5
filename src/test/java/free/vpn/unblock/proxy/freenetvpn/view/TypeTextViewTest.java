/*
 * Checks under Robolectric that a TypeTextView runs exactly one java.util.Timer thread while
 * typing and that this thread ends once the view is removed from its parent. Threads are compared
 * with a snapshot taken before typing starts, so only a thread that appears after typing begins is
 * watched.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TypeTextViewTest {

    /** The panel is taken off the screen while the area is still being typed: the typing timer ends. */
    @Test
    public void detachedViewStopsItsTimer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        TypeTextView view = new TypeTextView(activity);
        parent.addView(view);
        activity.setContentView(parent);

        // Snapshot of the live threads, so a thread that existed before typing is never mistaken
        // for the view's timer.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        view.typeText("Singapore.", 100000);
        ShadowLooper.idleMainLooper();
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The thread behind a java.util.Timer is of class java.util.TimerThread, so matching
            // that class name picks out the timer threads among the new ones.
            if (!before.contains(thread) && "java.util.TimerThread".equals(thread.getClass().getName())) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        Thread timer = timers.iterator().next();

        parent.removeView(view);
        // Waits at most 2 s for the timer thread to end, so the test cannot hang here; isAlive
        // then tells whether the thread ended.
        timer.join(2000);
        assertFalse(timer.isAlive());
    }
}
