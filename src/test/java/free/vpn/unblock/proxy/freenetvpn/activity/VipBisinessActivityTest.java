/*
 * Drives the VIP purchase page under Robolectric in its three states. A user with no VIP sees
 * store prices, and each buy control starts a purchase that ends unpaid. A queued purchase whose
 * signature does not verify never reaches listeners or the pending-verification orders. A VIP user
 * sees an end date and auto-renew state instead of prices. setUp resets the process-wide state the
 * page reads, because Robolectric keeps statics between tests. open() must run in every test,
 * since it sets the controller that tearDown destroys.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.support.VpnTestSupport;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.OrderManager;
import co.mellevel.lib.vip.billing.PurchaseUpdatedListener;
import co.mellevel.lib.vip.engine.VipSharePref;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import free.vpn.unblock.proxy.freenetvpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipBisinessActivityTest {
    private Application app;
    /**
     * Assigned only by open(); tearDown dereferences it, so a test that never calls open() fails
     * in tearDown with a NullPointerException.
     */
    private ActivityController<VipBisinessActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as AppContext.initSdks does once the policy is agreed: app type and a live stat session
        StatAgent.init(app);
        // Events the page logs are read back from FlurryAgent.LOGGED rather than sent anywhere.
        StatAgent.setFlurryApiKey(app, "test-key");
        // LOGGED is static and outlives tests, so it is emptied here and event() sees only what
        // this test logs.
        FlurryAgent.LOGGED.clear();
        // Empties the store's queued purchases, so only a test that adds one starts with a
        // purchase on record.
        BillingClient.clearTestPurchases();
        // No user means the page shows its selling layout unless a test sets one.
        VpnData.user = null;
        // the process-wide preference wrapper would keep an earlier test's Application
        Field field = VipSharePref.class.getDeclaredField("mVipSharePref");
        field.setAccessible(true);
        // Writing null to the static field drops the cached wrapper; setAccessible lets reflection
        // write it whatever its access modifier.
        field.set(null, null);
    }

    @After
    public void tearDown() {
        // Steps the page through the rest of its lifecycle so nothing it registered stays alive
        // into the next test.
        controller.pause().stop().destroy();
        // VpnData.user is static; the VIP user from vipUserSeesInfoWithEndDate would otherwise
        // leak into later tests.
        VpnData.user = null;
    }

    /**
     * Starts the page as the menu does: the from=menu extra is what vip_enter_page must report.
     * setup() runs create, start, resume and visible, and idling the main looper then runs posted
     * work, such as the price-query callbacks, before any view is read.
     */
    private VipBisinessActivity open() {
        Intent intent = new Intent(app, VipBisinessActivity.class).putExtra("from", "menu");
        controller = Robolectric.buildActivity(VipBisinessActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void pageQueriesPricesAndEachSubscribeEndsUnpaid() {
        VipBisinessActivity activity = open();

        assertEquals("US$4.99/month", text(activity, R.id.vip_month_price_tv));
        assertEquals("US$4.00/month", text(activity, R.id.vip_year_price_tv));
        assertEquals("menu", event("vip_enter_page").get("from"));

        // buttons[i] pairs with skus[i]: the month button, the year button, then the free-trial
        // text.
        int[] buttons = {R.id.vip_buy_month_layout, R.id.vip_buy_year_layout, R.id.vip_try_free_tv};
        String[] skus = {"vpn_sub_month1", "vpn_sub_year1", "vpn_sub_1month_trial"};
        for (int i = 0; i < buttons.length; i++) {
            // Cleared each round so event() cannot return the previous button's click or cancel.
            FlurryAgent.LOGGED.clear();
            activity.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(skus[i], event("vip_purchase_click").get("type"));
            // the store answered unpaid: the flow ended as cancelled, the page still sells
            assertTrue(event("vip_purchase_cancel") != null);
            assertNull(event("vip_purchase_success"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.vip_buy_month_layout).getVisibility());
            // findViewById returns null: while selling, the page holds no VIP-info view.
            assertNull(activity.findViewById(R.id.vip_type_tv));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // The last round was the trial, and LOGGED was cleared only before its click, so
        // vip_try_click from that round is still there.
        assertEquals("vip", BillingAgent.sPurchaseFrom);
        assertEquals("vip", event("vip_try_click").get("from"));
    }

    @Test
    public void purchaseFailingTheSignatureCheckIsDroppedAndNeverSentForVerification() throws Exception {
        String token = "test-token-1";
        // The token is kept in a variable so the pending-verification check below can look the
        // order up by it.
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"vpn_sub_month1\",\"purchaseTime\":1,\"purchaseToken\":\"" + token
                + "\",\"autoRenewing\":true}", "c2lnbmF0dXJl"));
        VipBisinessActivity activity = open();
        final List<List<Purchase>> updates = new ArrayList<>();
        // Registered after open(), so it records only what the click produces; the list's size
        // counts listener calls, and its entries are what each call carried.
        BillingAgent.getInstance(activity).addPurchaseUpdatedListener(new PurchaseUpdatedListener() {
            @Override
            public void purchaseUpdated(List<Purchase> purchases) {
                updates.add(purchases);
            }
        });

        activity.findViewById(R.id.vip_buy_month_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the shipped IAB_APPKEY verifies no signature: only the cached null ever reaches listeners
        assertEquals(1, updates.size());
        assertNull(updates.get(0));
        assertFalse(OrderManager.isPendingVerifyOrder(app, token));
        assertNull(event("vip_purchase_success"));
        assertNull(activity.findViewById(R.id.vip_type_tv));
    }

    /**
     * The first half uses three days of remaining time and expects that date, Expires on, OFF and
     * no price view. The second half adds a renewing subscription's VipInfo and, after a pause and
     * resume, expects its expiry, Renews on and ON.
     */
    @Test
    public void vipUserSeesInfoWithEndDate() throws Exception {
        // an activated user, so the page starts no activation that would replace it
        VpnTestSupport.resetVpnSdk();
        VpnSharePref.init(app);
        VpnSharePref.getInstance().setIsActivated(true);
        VpnUser user = new VpnUser();
        user.mRealId = 1;
        // The second argument is three days in seconds, 259200, matching the 3 * 24 * 3600 * 1000L
        // ms (259200000) added to now in the expected date.
        user.addRemain(0, 3 * 24 * 3600);
        VpnData.user = user;
        VipBisinessActivity activity = open();

        // Locale.US and a date-only pattern, so the few milliseconds between the page's clock read
        // and this one don't change the text.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        assertEquals(format.format(new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L)), text(activity, R.id.vip_time_end_tv));
        assertEquals("Expires on", text(activity, R.id.vip_end_time_desc_tv));
        assertEquals("OFF", text(activity, R.id.vip_auto_renew_tv));
        assertNull(activity.findViewById(R.id.vip_month_price_tv));

        // a renewing subscriber sees the subscription's own end date
        long expire = System.currentTimeMillis() + 20 * 24 * 3600 * 1000L;
        user.setVipInfo(new Gson().fromJson("{\"expire_time\":" + expire + ",\"auto_renewing\":true,"
                + "\"service_type\":1,\"product_id\":\"vpn_sub_month1\"}", VipInfo.class));
        // The new VipInfo shows only after a pause and resume, so the page is expected to re-read
        // the user on resume.
        controller.pause().resume();
        assertEquals(format.format(new Date(expire)), text(activity, R.id.vip_time_end_tv));
        assertEquals("Renews on", text(activity, R.id.vip_end_time_desc_tv));
        assertEquals("ON", text(activity, R.id.vip_auto_renew_tv));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is absent.
     */
    private static String text(VipBisinessActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the parameters of the last logged event with this id, or null if none was logged
     * since the last clear; later matches overwrite earlier ones.
     */
    private static Map<String, String> event(String eventId) {
        Map<String, String> params = null;
        for (Map.Entry<String, Map<String, String>> event : FlurryAgent.LOGGED) {
            if (eventId.equals(event.getKey())) params = event.getValue();
        }
        return params;
    }
}
