/*
 * Drives connects and disconnects through VpnAgent and OpenVpnService, with VpnHost running the
 * service side and the local sockets and VpnService.Builder shadowed. setUp writes a two-server
 * list to a temp file named by the apiserver.data property, starts the host, initialises the SDK
 * and waits for prepared. Listener turns callbacks into events, and a receiver collects every
 * status broadcast in statuses. Tests wait on those lists with waitFor and waitUntil, which keep
 * the main looper and the host's services running. They then assert on events, statuses,
 * connection reports, the service and its notification.
 */
package co.mellevel.lib;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Looper;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.support.RecordingListener;
import co.mellevel.lib.support.VpnTestSupport;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.stub.ApiServer;
import co.mellevel.stub.ShadowLocalServerSocket;
import co.mellevel.stub.ShadowLocalSocket;
import co.mellevel.stub.ShadowVpnServiceBuilder;
import co.mellevel.stub.VpnEndpoint;
import co.mellevel.stub.VpnHost;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect and disconnect through VpnAgent and OpenVpnService with the openvpn stand-in process,
 * its management socket and the VPN endpoint stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class VpnTunnelTest {
    // Callback strings from Listener, appended while the test thread polls them.
    private final List<String> events = new CopyOnWriteArrayList<>();
    // Every status int from the broadcasts, in arrival order; -1 marks a broadcast without the
    // extra.
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    // How many more next-port offers Listener accepts; 0 by default, so no port is retried unless
    // a test raises it.
    private int acceptPorts;
    // The same count for next-server offers.
    private int acceptNodes;
    private long received;

    /**
     * Two free servers with two ports each, so the order the server check gives doesn't matter.
     */
    private static final String SERVERS = "{\"servers\": ["
            + "{\"host\": \"127.0.0.1\", \"flag\": \"US\", \"country\": \"United States\", \"area\": \"\", \"vip\": false,"
            + " \"recommend\": true, \"mtu\": 1500, \"ports\": [{\"proto\": \"tcp\", \"port\": 11194}, {\"proto\": \"tcp\", \"port\": 11195}]},"
            + "{\"host\": \"localhost\", \"flag\": \"DE\", \"country\": \"Germany\", \"area\": \"\", \"vip\": false,"
            + " \"recommend\": true, \"mtu\": 1500, \"ports\": [{\"proto\": \"tcp\", \"port\": 11195}, {\"proto\": \"tcp\", \"port\": 11194}]}]}";

    @Before
    public void setUp() throws Exception {
        VpnTestSupport.resetVpnSdk();
        File servers = File.createTempFile("servers", ".json");
        servers.deleteOnExit();
        FileUtils.writeFile(servers.getPath(), SERVERS, "UTF-8");
        // The server list is passed by path through this property, which tearDown clears again.
        System.setProperty("apiserver.data", servers.getPath());
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        VpnHost.start(app);
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        VpnAgent.getInstance().addVpnListener(new Listener());
        // Records the status extra of every broadcast on the VPN status action, registered as not
        // exported.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter(VpnHelper.getVpnStatusBroadcastAction()), Context.RECEIVER_NOT_EXPORTED);
        // Each test starts only once the SDK reports prepared.
        waitFor("prepared");
    }

    @After
    public void tearDown() {
        VpnHost.stop();
        System.clearProperty("apiserver.data");
    }

    @Test
    public void connectAsksConsentThenReachesConnectedWithNotificationAndByteCounts() throws Exception {
        // Without consent the first connect ends in the auth callback; once the consent result is
        // set to null, the same call goes on to connected.
        VpnAgent.getInstance().connect();
        waitFor("auth");
        ShadowVpnService.setPrepareResult(null); // the user agreed in the system's consent dialog
        VpnAgent.getInstance().connect();
        waitFor("connected");

        // The exact order of status broadcasts from the two connects; an extra or reordered status
        // fails here.
        assertEquals(Arrays.asList(3, 5, 10, 6, 7, 8), statuses);
        assertTrue(VpnAgent.getInstance().isConnected());
        // Byte counts arrive after connected, so the test waits for a non-zero received count.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received > 0;
            }
        });
        // The service must be in the foreground with a notification titled Connected whose text
        // starts with ↓.
        Notification notification = shadowOf(OpenVpnService.getInstance()).getLastForegroundNotification();
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("↓"));
    }

    @Test
    public void disconnectStopsTheProcessAndReportsDisconnected() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        VpnAgent.getInstance().connect();
        waitFor("connected");
        // Held before the disconnect so its shadow can still be inspected after the service stops.
        OpenVpnService service = OpenVpnService.getInstance();

        VpnAgent.getInstance().disconnect();
        waitFor("disconnected");

        // The final status broadcast must be 0, and the service must have stopped itself.
        assertEquals(0, (int) statuses.get(statuses.size() - 1));
        assertFalse(OpenVpnService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A user disconnect must not lead to a next-port offer.
        assertFalse(events.contains("port 11195"));
    }

    @Test
    public void endpointDownTriesTheNextPortThenTheNextServerThenDisconnects() throws Exception {
        // With the endpoint down, every connection attempt is refused.
        VpnEndpoint.stop();
        // One port switch and one server switch are allowed: acceptPorts-- > 0 returns true once
        // at 1, then false at 0, so the agent's next offer ends the run.
        acceptPorts = 1;
        acceptNodes = 1;
        ShadowVpnService.setPrepareResult(null);
        VpnAgent.getInstance().connect();
        waitFor("port ");
        // Advances the main looper a second, so retry work posted with a delay after the port
        // switch can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("node ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the second server also fails and no more switches are accepted, the agent
        // disconnects.
        waitFor("disconnected");
        // Reports may still arrive after disconnected, so the test waits for all three.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ApiServer.getConnReports().size() == 3;
            }
        });

        // each refused attempt is reported: first port, next port, then the next server
        List<JSONObject> reports = ApiServer.getConnReports();
        assertEquals(reports.get(0).getString("host"), reports.get(1).getString("host"));
        assertTrue(reports.get(0).getInt("port") != reports.get(1).getInt("port"));
        assertFalse(reports.get(1).getString("host").equals(reports.get(2).getString("host")));
        for (JSONObject report : reports) {
            assertFalse(report.getBoolean("success"));
        }
        assertFalse(events.contains("connected"));
    }

    @Test
    public void rejectedAccountReachesTheListenerAsAuthorizationError() throws Exception {
        // Replacing the issued password makes the connection's authorization fail.
        VpnSharePref.getInstance().setVpnPwd("not-the-issued-password");
        ShadowVpnService.setPrepareResult(null);
        VpnAgent.getInstance().connect();
        waitFor("error " + VpnError.FAIL_TO_AUTHORIZE);
        waitFor("disconnected");

        // The agent keeps the authorization failure as state, not only as a callback.
        assertTrue(VpnAgent.getInstance().isFailToAuthorize());
        assertFalse(events.contains("connected"));
    }

    @Test
    public void shuntConfigExcludesEveryInstalledAppPastOneThatIsNotInstalled() throws Exception {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // Only these two packages are installed; gone.ads and gone.p2p are not.
        for (String name : new String[]{"installed.ads", "installed.p2p"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("vpn_shunt_config.json",
                "{\"ad_apps\":[\"gone.ads\",\"installed.ads\"],\"p2p_apps\":[\"gone.p2p\",\"installed.p2p\"]}"));
        // The service is built directly, outside VpnAgent, so setShuntApps can be called on a
        // fresh Builder.
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
        VpnService.Builder builder = service.new Builder();

        service.setShuntApps(builder, app.getPackageName(), true);
        FirebaseConfigManager.updateOnlineConfig(app, 0); // the shipped defaults back

        ShadowVpnServiceBuilder shadow = Shadow.extract(builder);
        // Only the installed packages are disallowed, in the order the config lists them; the
        // missing ones are skipped without stopping the rest.
        assertEquals(Arrays.asList("installed.ads", "installed.p2p"), shadow.getDisallowedApplications());
    }

    // Matches by prefix, so waitFor("port ") returns on the first port offer whatever its number.
    private void waitFor(final String event) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (String e : events) {
                    if (e.startsWith(event)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Runs the main looper and the host's part for started services until the condition holds.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        // Thirty-second deadline, checked again every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            VpnHost.runServices();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with the events
        // and statuses seen so far.
        assertTrue("timed out; events " + events + ", statuses " + statuses, condition.call());
    }

    private class Listener extends RecordingListener {
        Listener() {
            super(VpnTunnelTest.this.events);
        }

        /**
         * Only the received count is kept; the sent count is ignored.
         */
        public void onTrafficUpdated(long txBytes, long rxBytes) {
            received = rxBytes;
        }

        public boolean tryNextPort(int port, String protocol) {
            events.add("port " + port);
            // Records the offered port and accepts while the counter is above zero, decrementing
            // it on every call.
            return acceptPorts-- > 0;
        }

        public boolean tryNextNode(VpnNode nextNode) {
            events.add("node " + nextNode.getIp());
            return acceptNodes-- > 0;
        }
    }
}
