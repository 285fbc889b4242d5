/*
 * Drives MainActivity end to end under Robolectric, with shadows for local sockets and
 * VpnService.Builder and a stub VPN host serving the app. setUp clears the static singletons and
 * the VPN SDK so each test starts on its own Application; it also withdraws VPN consent and starts
 * VpnHost, which tearDown stops. Tests open the screen through launch() (policy agreed and SDKs
 * started, as on a later start) or launchMain() (splash over and servers prepared). They then tap
 * views and move time forward with idle or waitUntil. Assertions read label text, drawable
 * resource ids, started intents and preferences.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnError;
import co.mellevel.lib.fb.activity.ACFaqActivity;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.support.VpnTestSupport;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.stub.ShadowLocalServerSocket;
import co.mellevel.stub.ShadowLocalSocket;
import co.mellevel.stub.ShadowVpnServiceBuilder;
import co.mellevel.stub.VpnEndpoint;
import co.mellevel.stub.VpnHost;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;
import free.vpn.unblock.proxy.freenetvpn.utils.VpnNodeHolder;
import free.vpn.unblock.proxy.freenetvpn.view.ServerListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class MainActivityTest {
    /** Singletons that would keep an earlier test's Application. */
    private static final String[][] SINGLETONS = {
            {"free.vpn.unblock.proxy.freenetvpn.b.AppPreferences", "instance"},
            {"free.vpn.unblock.proxy.freenetvpn.ads.AppReturnAds", "instance"},
            {"co.mellevel.lib.ad.config.AdConfigManager", "sInstance"},
            {"co.mellevel.lib.ad.config.AdPreferenceManager", "sInstance"},
            {"co.mellevel.lib.ad.AudioVolumeManager", "sInstance"},
            {"co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver", "sObserverList"},
            {"co.mellevel.lib.vip.engine.VipSharePref", "mVipSharePref"}};
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // The singleton is nulled before the test calls any getInstance, so the next call
            // builds a new instance on this test's Application.
            field.set(null, null);
        }
        VpnTestSupport.resetVpnSdk();
        // no VPN consent yet (the shadow keeps an earlier test's answer)
        ShadowVpnService.setPrepareResult(new Intent());
        // These are static and a server-picking test changes them, so every test starts from the
        // recommended node with no node picked.
        VpnNodeHolder.useRecommended = true;
        VpnNodeHolder.setNode(null);
        app = (AppContext) RuntimeEnvironment.getApplication();
        // A new VpnHost runs for each test and is stopped in tearDown.
        VpnHost.start(app);
    }

    @After
    public void tearDown() {
        VpnHost.stop();
    }

    @Test
    public void firstLaunchShowsThePolicyAndAgreeStartsTheSdksAndTheSplash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.policy_agree_tv).isShown());
        // The SDK is not started until the policy is agreed, so no agent exists yet.
        assertNull(VpnAgent.getInstance());

        activity.findViewById(R.id.policy_agree_tv).performClick();
        // idle(0) runs the tasks already due without moving the clock forward.
        idle(0);
        assertTrue(AppPreferences.getInstance().isPolicyAgreed());
        assertNotNull(VpnAgent.getInstance());
        // Agreeing removes the policy views from the window and puts the splash in their place.
        assertNull(activity.findViewById(R.id.policy_agree_tv));
        assertNotNull(activity.findViewById(R.id.splash_skip_progress));
    }

    @Test
    public void policyCloseFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.policy_close_tv).performClick();
        assertTrue(activity.isFinishing());
        // Closing finishes the activity without saving an agreement.
        assertFalse(AppPreferences.getInstance().isPolicyAgreed());
    }

    @Test
    public void splashCountsDownThenShowsTheMainScreen() {
        MainActivity activity = launch();
        View skip = activity.findViewById(R.id.splash_skip_progress);
        // The drawer is locked closed for as long as the splash shows.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(activity).getDrawerLockMode(GravityCompat.START));
        // Timeline: at 2 s the skip ring is still hidden, at 4 s it shows, and by 8 s the splash
        // is gone and the drawer is unlocked.
        idle(2);
        assertFalse(skip.isShown());
        idle(2);
        assertTrue(skip.isShown());
        idle(4);
        assertNull(activity.findViewById(R.id.splash_skip_progress));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer(activity).getDrawerLockMode(GravityCompat.START));
        assertEquals("Tap to connect", text(activity, R.id.tap_tv));
    }

    @Test
    public void splashSkipGoesStraightToTheMainScreen() {
        MainActivity activity = launch();
        idle(3);
        // A tap at 3 s ends the splash within one second, well before the 8 s the plain countdown
        // takes.
        activity.findViewById(R.id.splash_skip_progress).performClick();
        idle(1);
        assertNull(activity.findViewById(R.id.splash_skip_progress));
    }

    @Test
    public void splashAdClickedBeforeTheFirstTickLeavesTheSkipRing() throws Exception {
        // Same as launch(), but the controller is kept so the lifecycle can be driven below.
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View ad = activity.findViewById(R.id.layoutAd);
        // The ad view appears inside layoutAd only once it has loaded.
        waitUntil(() -> ad.findViewById(R.id.admobRootView) != null);
        ad.findViewById(R.id.admobRootView).performClick();
        // back from the ad's page
        controller.pause().stop().restart().start().resume();
        idle(4);
        View skip = activity.findViewById(R.id.splash_skip_progress);
        // Four seconds after coming back, the skip ring shows and still ends the splash.
        assertTrue(skip.isShown());
        skip.performClick();
        idle(1);
        assertNull(activity.findViewById(R.id.splash_skip_progress));
    }

    @Test
    public void tapConnectsAfterConsentAndTapDisconnects() throws Exception {
        MainActivity activity = launchMain();
        activity.findViewById(R.id.tap_img).performClick();
        // VPN consent first; granting it connects
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        // Granting consent starts the connect; the label changes at once, before any server
        // answers.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("Connecting…", text(activity, R.id.tap_tv));
        assertImage(activity, R.drawable.ic_tap_connecting, R.id.tap_img);

        // the service brings the tunnel up through the openvpn stand-in and the VPN endpoint
        waitUntil(() -> "Connected".equals(text(activity, R.id.tap_tv)));
        assertTrue(VpnAgent.getInstance().isConnected());
        assertImage(activity, R.drawable.ic_eye_connected, R.id.main_eye_iv);
        assertTrue(activity.findViewById(R.id.layout_connected).isShown());
        // The connection is counted once it is up.
        assertEquals(1, AppPreferences.getInstance().getConnectedCount());

        activity.findViewById(R.id.tap_img).performClick();
        // Waits for both the service to stop and the label to reset, so the assertions below see a
        // finished disconnect.
        waitUntil(() -> !OpenVpnService.isRunning() && "Tap to connect".equals(text(activity, R.id.tap_tv)));
        assertFalse(VpnAgent.getInstance().isConnected());
        assertImage(activity, R.drawable.ic_eye_unconnect, R.id.main_eye_iv);
        // the panel took the session time of the ended connection
        assertTrue(text(activity, R.id.duration_tv).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void connectFailsOnceEveryServerWasTried() throws Exception {
        MainActivity activity = launchMain();
        // With the endpoint stopped no server answers, so the agent runs through every server
        // before it reports the failure.
        VpnEndpoint.stop();
        activity.findViewById(R.id.tap_img).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);

        waitUntil(() -> activity.getString(R.string.connect_error_first).equals(text(activity, R.id.connected_server_title_tv)));
        assertFalse(VpnAgent.getInstance().isConnected());
    }

    @Test
    public void serverListHasBothTabsPicksAServerRefreshesAndSendsFreeUsersToVip() throws Exception {
        MainActivity activity = launchMain();
        activity.findViewById(R.id.main_server_tv).performClick();
        // The server panel is shown once the looper runs the tasks the tap posted.
        idle(0);
        ViewPager pager = activity.findViewById(R.id.main_server_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Pages are found by title, so the test does not depend on which tab comes first.
        ServerListView vipPage = page(pager, "VIP servers");
        ServerListView freePage = page(pager, "Free servers");

        // pull to refresh re-checks the servers; the spinner stops when they are prepared
        freePage.setRefreshing(true);
        // setRefreshing(true) alone does not call the refresh listener, so the private mListener
        // is read by reflection and called directly, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(freePage)).onRefresh();
        waitUntil(() -> !freePage.isRefreshing());

        // a VIP row opens the VIP page for a free user
        list(vipPage).performItemClick(null, 1, 0);
        assertEquals(VipBisinessActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a free row is picked and connects (which asks for VPN consent first)
        list(freePage).performItemClick(null, 1, 0);
        // Picking a free server hides the panel, stops using the recommended node and saves the
        // picked node's flag as the checked country.
        assertEquals(View.GONE, activity.findViewById(R.id.main_servers_layout).getVisibility());
        assertFalse(VpnNodeHolder.useRecommended);
        assertEquals(VpnNodeHolder.getNode().getFlag(), AppPreferences.getInstance().getCheckedCountry());
        // Consent was withdrawn in setUp, so the connect first asks for it.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void statusPanelLeadsToWifiSettingsServersAndDiagnosis() throws Exception {
        MainActivity activity = launchMain();
        // a failed server check with no connect asked for leaves the screen alone
        activity.onError(VpnError.VPN_SERVER_INVALID, "");
        assertEquals("Tap to connect", text(activity, R.id.tap_tv));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline part.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the tap shows the network error panel, and tapping that panel
        // opens Wi-Fi settings.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.tap_img).performClick();
        idle(1);
        activity.findViewById(R.id.layout_net_error).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // connect errors (as the VPN agent reports them to its listener): a retry first, then the
        // server list
        shadowOf(cm).setActiveNetworkInfo(network);
        // Each failure comes after onConnecting; the first shows connect_error_first and the
        // second shows connect_error_second.
        activity.onConnecting(null);
        activity.onError(VpnError.VPN_CONFIG_INVALID, "");
        idle(1);
        assertEquals(activity.getString(R.string.connect_error_first), text(activity, R.id.connected_server_title_tv));
        activity.onConnecting(null);
        activity.onError(VpnError.VPN_CONFIG_INVALID, "");
        idle(1);
        assertEquals(activity.getString(R.string.connect_error_second), text(activity, R.id.connected_server_title_tv));
        // With the second message shown, tapping the panel opens the server list, and back closes
        // it again.
        activity.findViewById(R.id.layout_connected).performClick();
        assertTrue(activity.findViewById(R.id.main_servers_layout).isShown());
        activity.onBackPressed();

        // diagnosis: a server check, then a new connect
        activity.onConnecting(null);
        // A server check that fails during a connect offers diagnosis; tapping it shows
        // "Checking…" with the refresh panel, then starts a new connect that asks for consent.
        activity.onError(VpnError.VPN_SERVER_INVALID, "");
        idle(1);
        activity.findViewById(R.id.diagnosis_tv).performClick();
        assertEquals("Checking…", text(activity, R.id.tap_tv));
        assertTrue(activity.findViewById(R.id.layout_refresh_server).isShown());
        // peek leaves the intent in the queue, so the check can repeat on each pass.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void menusAndDrawerItemsOpenTheirScreens() throws Exception {
        MainActivity activity = launchMain();
        shadowOf(activity).clickMenuItem(R.id.menu_vip);
        // Each assertStarted takes the next intent off the queue, so it always reads the screen
        // the last click opened.
        assertStarted(activity, VipBisinessActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_invite);
        assertStarted(activity, ShareActivity.class);

        // The two arrays match by index: each drawer item is paired with the screen it opens.
        int[] items = {R.id.drawer_vip_tv, R.id.drawer_share_tv, R.id.drawer_feedback_tv, R.id.drawer_faq_tv, R.id.drawer_about_tv};
        Class<?>[] screens = {VipBisinessActivity.class, ShareActivity.class, ACFeedbackActivity.class, ACFaqActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertStarted(activity, screens[i]);
        }
        activity.findViewById(R.id.drawer_rate_tv).performClick();
        // The rate item opens an intent whose data holds the app's package name.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains(activity.getPackageName()));
        activity.findViewById(R.id.drawer_auto_connect_cb).performClick();
        // One click on the checkbox turns on connecting when the app starts.
        assertTrue(AppPreferences.getInstance().isConnectWhenAppStarts());
    }

    @Test
    public void inviteOpensShareAndASharedLinkEarnsTheBonus() throws Exception {
        MainActivity activity = launchMain();
        // The share bonus needs an activated user, so the test waits for one before inviting.
        waitUntil(() -> VpnData.user != null);
        shadowOf(activity).clickMenuItem(R.id.menu_invite);
        // ShareActivity is built from the intent MainActivity started, so it gets the same extras.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        share.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The chooser reports RESULT_CANCELED, and the share is still credited.
        shadowOf(share).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // the API server credits the share; the welcome screen shows the VIP day it gave
        waitUntil(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent welcome = shadowOf(share).getNextStartedActivity();
        assertEquals(VipWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The server's credit shows as one VIP day on the welcome screen.
        assertEquals(1, welcome.getIntExtra("vip_days", 0));
        assertTrue(AppPreferences.getInstance().isShareSuccess());
        assertTrue(VipSharePref.getInstance(app).getInviteBonusSuccess());
        // Once the bonus has been earned, the bonus text is hidden.
        assertEquals(View.GONE, share.findViewById(R.id.share_bonus_tv).getVisibility());
    }

    @Test
    public void freeUserGetsTheAppWallAndAVipUserNone() throws Exception {
        MainActivity activity = launchMain();
        ViewGroup wall = activity.findViewById(R.id.main_wall_container);
        // The wall loads for a free user, and the test waits until it holds one child.
        waitUntil(() -> wall.getChildCount() == 1);
        assertEquals("Apps mv-wall-new", ((TextView) wall.getChildAt(0)).getText().toString());
        waitUntil(() -> VpnData.user != null);

        VpnUser vip = new VpnUser();
        vip.mRealId = 1;
        // Builds a VIP user in memory with 24 * 3600 = 86400 seconds left, replacing the activated
        // user.
        vip.addRemain(0, 24 * 3600);
        VpnData.user = vip;
        MainActivity vipActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new activity reads the VIP status as it is created; eight seconds takes it past the
        // splash.
        idle(8);
        assertTrue(VpnData.isVipUser());
        // The VIP user's screen gets no wall.
        assertEquals(0, ((ViewGroup) vipActivity.findViewById(R.id.main_wall_container)).getChildCount());
    }

    @Test
    public void backClosesTheDrawerThenLeavesWithTheReturnAdPending() throws Exception {
        MainActivity activity = launchMain();
        // Opens the drawer without animation, so the first back press finds it open.
        drawer(activity).openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle(1);
        // the drawer slides shut as it is drawn
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        // Runs the tasks the draw posted, so the drawer has finished closing before it is checked.
        idle(0);
        assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle(2);
        assertTrue(activity.isFinishing());
        // The second back press finishes the activity and leaves a return ad pending on
        // AppContext.
        assertTrue(app.isPendingAd());
    }

    /** A later launch: the policy was agreed, so the process start ran the SDKs. */
    private MainActivity launch() {
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** After the splash, with the server list prepared. */
    private MainActivity launchMain() throws Exception {
        MainActivity activity = launch();
        // Seven seconds of looper time, plus the wait below, which moves it on further.
        idle(7);
        waitUntil(() -> VpnAgent.getInstance().isPrepared());
        return activity;
    }

    /** Runs the main looper and the host's part for the services the app starts. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each pass moves the looper clock 20 ms and sleeps 20 ms, so looper time keeps pace with
        // the SDK's background threads, which run in real time; the whole wait is capped at 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            VpnHost.runServices();
            Thread.sleep(20);
        }
        // Unlike the launcher's wait, this one fails the test when the deadline passes.
        assertTrue(condition.call());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static DrawerLayout drawer(Activity activity) {
        return activity.findViewById(R.id.main_drawer_layout);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertImage(Activity activity, int drawable, int id) {
        ImageView view = activity.findViewById(id);
        // Compares the resource id the shown drawable was loaded from, not the image itself.
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static void assertStarted(Activity activity, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The pager adds its pages in position order, after the tab strip. */
    private static ServerListView page(ViewPager pager, String title) {
        // Position 0 is used if its title matches, otherwise 1; the assertion then fails when
        // neither page has the title.
        int position = title.equals(pager.getAdapter().getPageTitle(0)) ? 0 : 1;
        assertEquals(title, pager.getAdapter().getPageTitle(position));
        // "Free servers" at position 1 is child 2.
        return (ServerListView) pager.getChildAt(position + 1);
    }

    private static ListView list(ViewGroup page) {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof ListView) {
                return (ListView) page.getChildAt(i);
            }
        }
        // Fails when the page holds no ListView as a direct child.
        throw new AssertionError("no list");
    }
}
