/*
 * Checks the VIP guide fragment hosted in a plain FragmentActivity. Showing it logs
 * vip_guide_show. The trial control logs a trial click from guide, sets the purchase source to
 * guide, and the store answers unpaid. The close control calls the listener. Events are read back
 * from FlurryAgent.LOGGED, cleared first because it is static.
 */
package free.vpn.unblock.proxy.freenetvpn.fragment;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.flurry.android.FlurryAgent;

import free.vpn.unblock.proxy.freenetvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipGuideFragmentTest {

    @Test
    public void trialGoesToTheStoreAndCloseTellsTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        StatAgent.init(app);
        StatAgent.setFlurryApiKey(app, "test-key");
        // The stat session is opened directly here, before the fragment shows, so vip_guide_show
        // is recorded.
        StatAgent.onResume(app);
        FlurryAgent.LOGGED.clear();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        VipGuideFragment fragment = new VipGuideFragment();
        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards.
        final boolean[] closed = {false};
        // Set before the fragment is added, so the listener is in place when close is clicked.
        fragment.setListener(new VipGuideFragment.VipGuideListener() {
            @Override
            public void onClose() {
                closed[0] = true;
            }
        });
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs work the fragment posted while starting, such as its show event, before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(event("vip_guide_show"));

        View view = fragment.getView();
        view.findViewById(R.id.vip_trial_tv).performClick();
        // Lets the store's unpaid answer arrive, so the cancel event exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vpn_sub_1month_trial", event("vip_purchase_click").get("type"));
        assertEquals("guide", event("vip_guide_click").get("from"));
        assertEquals("guide", BillingAgent.sPurchaseFrom);
        // the store answered unpaid
        assertNotNull(event("vip_purchase_cancel"));

        view.findViewById(R.id.vip_guide_close_tv).performClick();
        assertTrue(closed[0]);
        // Torn down inline, since the class has no @After.
        controller.pause().stop().destroy();
    }

    /**
     * Returns the parameters of the last logged event with this id, or null if none was logged
     * since the clear.
     */
    private static Map<String, String> event(String eventId) {
        Map<String, String> params = null;
        for (Map.Entry<String, Map<String, String>> event : FlurryAgent.LOGGED) {
            if (eventId.equals(event.getKey())) params = event.getValue();
        }
        return params;
    }
}
