/*
 * Tests BonusThread and the order-verified broadcast against a stub API server under Robolectric.
 * The first test starts the SDKs, waits until the server has activated a user, and opens the VIP
 * page. It then runs a share bonus and checks that the credit reaches the in-memory user, the
 * saved user, the VIP preferences and the open page. The second test checks that a verified
 * broadcast still reaches a later listener when an earlier one unregisters itself during the
 * callback. The third test checks that bonuses given while there is no user are summed per action
 * into a saved set.
 */
package co.mellevel.lib.vip.billing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.support.VpnTestSupport;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.module.VpnBonus;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.utils.VipUtil;
import co.mellevel.stub.ApiServer;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.VipBisinessActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.VipWelcomeActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BonusThreadTest {

    @After
    public void tearDown() {
        // Stops the stub API server and clears the user, so a later test does not start with this
        // test's activated user.
        ApiServer.stop();
        VpnData.user = null;
    }

    @Test
    public void shareBonusCreditedByTheServerReachesTheUserAndTheOpenVipPage() throws Exception {
        ApiServer.start();
        VpnTestSupport.resetVpnSdk();
        // VipSharePref keeps its instance in a private static field; nulling it makes getInstance
        // build a new one on this test's Application.
        Field pref = VipSharePref.class.getDeclaredField("mVipSharePref");
        pref.setAccessible(true);
        pref.set(null, null);
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // as the app starts once the policy is agreed: the SDK activates a user on the API server
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        // Activation happens on the SDK's own threads, so this waits up to 30 s for a user with a
        // positive mVpnId.
        VpnTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return VpnData.user != null && VpnData.user.mVpnId > 0;
            }
        }, 30);
        // The page is opened before the bonus runs, so it is already on screen when the verified
        // broadcast arrives.
        ActivityController<VipBisinessActivity> page = Robolectric.buildActivity(VipBisinessActivity.class).setup();

        final List<VpnBonus> bonuses = new ArrayList<>();
        // The 24 passed here comes back as 24 * 3600 = 86400 bonus seconds in the assertions
        // below; the listener adds the bonus to the list that the wait below polls.
        new BonusThread(app, BonusThread.BONUS_ACTION_SHARE, null, new BonusThread.GetBonusListener() {
            @Override
            public void onGetBonus(VpnBonus bonus) {
                bonuses.add(bonus);
            }
        }, 24, false).start();
        VpnTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !bonuses.isEmpty();
            }
        }, 10);

        // 24 becomes 86400 seconds, both in the reported bonus and in the remaining VIP time.
        assertEquals(24 * 3600, bonuses.get(0).getBonusSeconds());
        assertTrue(VpnData.isVipUser());
        assertEquals(24 * 3600, VpnData.user.getVipInfo().getRemainTime());
        // The saved user is reloaded from storage, so this checks that the credit was written, not
        // only held in memory.
        assertEquals(24 * 3600, VpnUtils.loadUser(app).getVipInfo().getRemainTime());
        assertTrue(VipSharePref.getInstance(app).getInviteBonusSuccess());
        // the verified broadcast turned the open page into the VIP info and opened the welcome
        assertNotNull(page.get().findViewById(R.id.vip_time_end_tv));
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be read only once.
        assertEquals(VipWelcomeActivity.class.getName(), shadowOf(page.get()).getNextStartedActivity().getComponent().getClassName());
        // Takes the page all the way through destroy, so it does not outlive the test.
        page.pause().stop().destroy();
    }

    @Test
    public void verifiedBroadcastReachesEveryListenerWhenOneUnregistersItself() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // a listener list left by an earlier test would be bound to that test's Application
        Field list = VipOrderVerifiedReceiver.class.getDeclaredField("sObserverList");
        list.setAccessible(true);
        list.set(null, null);
        final List<String> heard = new ArrayList<>();
        // This listener removes itself inside its own callback, which changes the observer list
        // while the broadcast is being delivered.
        VipOrderVerifiedReceiver.registerObserver(app, new VipOrderVerifiedReceiver.IVipOrderVerifiedListener<Object>(null) {
            public void onVipVerifySuccess() {
                VipOrderVerifiedReceiver.unRegisterObserver(app, this);
            }
        });
        VipOrderVerifiedReceiver.IVipOrderVerifiedListener<Object> last = new VipOrderVerifiedReceiver.IVipOrderVerifiedListener<Object>(null) {
            public void onVipVerifySuccess() {
                heard.add("verified");
            }
        };
        VipOrderVerifiedReceiver.registerObserver(app, last);

        // as BonusThread and BillingAgent announce a verified order
        app.sendBroadcast(new Intent(VipUtil.getVipAction(app, VipOrderVerifiedReceiver.BROADCAST_ORDER_VERIFIED)));
        // The broadcast is delivered on the main looper, so nothing is heard until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the remaining listener, so no observer stays registered for later tests.
        VipOrderVerifiedReceiver.unRegisterObserver(app, last);

        // Exactly one entry: the later listener was called once, neither skipped nor called twice.
        assertEquals(Arrays.asList("verified"), heard);
    }

    @Test
    public void bonusesWaitingForAUserAreQueuedPerAction() {
        Application app = RuntimeEnvironment.getApplication();
        // With no user, each BonusThread queues its bonus instead of asking the server.
        VpnData.user = null;
        new BonusThread(app, BonusThread.BONUS_ACTION_SHARE, null, null, 3, false).start();
        new BonusThread(app, BonusThread.BONUS_ACTION_SHARE, null, null, 2, false).start();
        new BonusThread(app, "other_action", null, null, 1, false).start();

        // The assertion runs straight after start() with no wait, so it relies on the bonus being
        // queued before start returns. Entries are stored as "action,amount" and amounts for the
        // same action are added: share 3 + 2 gives "share,5", and other_action stays at 1.
        assertEquals(new HashSet<>(Arrays.asList(BonusThread.BONUS_ACTION_SHARE + ",5", "other_action,1")),
                app.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getStringSet("key_bonus_set_to_verify", null));
    }
}
