/*
 * Runs the app's SDK startup against the local ApiServer and a local socket on port 11194,
 * recording each VPN listener callback as a string in events. Each test checks one result. These
 * are the server list that activation produces, the client config and connection report after a
 * connect, and how a rejected account empties the saved list. The last two cover the network type
 * text and an activation broadcast reaching observers when one unregisters itself. setUp and
 * tearDown bracket every test, so the server and socket live only for one test.
 */
package co.mellevel.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.support.RecordingListener;
import co.mellevel.lib.support.VpnTestSupport;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnStatus;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.stub.ApiServer;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnAgentApiTest {
    /**
     * Callbacks append here while the test thread polls; the copy-on-write list lets the polling
     * loops iterate while appends happen.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private AppContext app;
    private ServerSocket endpoint;

    @Before
    public void setUp() throws Exception {
        // The API server must be up before the SDK starts, since initSdk's activation and server
        // list are checked against it.
        ApiServer.start();
        // the VPN endpoint's port, which the server check probes (servers.json lists 11194 and 11195)
        endpoint = new ServerSocket(11194, 50, InetAddress.getByName("127.0.0.1"));
        // Resets the SDK between tests, as the agent and VpnData are shared statics.
        VpnTestSupport.resetVpnSdk();
        app = (AppContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket frees port 11194 for the next setUp to bind; left open, that bind
        // would fail.
        endpoint.close();
        ApiServer.stop();
    }

    /** As the app starts the SDK once the policy is agreed; waits for the first listener callback. */
    private void initSdk() throws Exception {
        AppPreferences.getInstance().setPolicyAgreed(true);
        app.initSdks();
        // Registered right after initSdks; the wait below holds until the first callback arrives,
        // so events is never empty afterwards.
        VpnAgent.getInstance().addVpnListener(new RecordingListener(events));
        VpnTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !events.isEmpty();
            }
        }, 30);
    }

    @Test
    public void initActivatesThenChecksAndSavesTheServerListAndReportsPrepared() throws Exception {
        initSdk();

        // The first callback must be prepared, not an error.
        assertEquals("prepared", events.get(0));
        // Activation must have issued a user id and saved an account.
        assertTrue(VpnData.user.mVpnId > 0);
        assertFalse(VpnSharePref.getInstance().getVpnAccount().isEmpty());
        // All four listed servers pass the probe, so the visible and valid lists match.
        assertEquals(4, VpnData.visibleServers.size());
        assertEquals(4, VpnData.validServers.size());
        // DE lists its closed port 11195 first: the probe puts the open one first
        for (VpnServer server : VpnData.validServers) {
            assertEquals(11194, server.getTotalPorts().get(0).port);
        }
        // The valid list is also saved, so reading it back from storage gives four too.
        assertEquals(4, VpnUtils.loadValidServers(app).size());
        assertTrue(VpnAgent.getInstance().isPrepared());
    }

    @Test
    public void connectWritesTheConfigAndTheConnectedStatusReportsToTheApiServer() throws Exception {
        initSdk();
        VpnAgent agent = VpnAgent.getInstance();
        VpnNode node = new VpnNode();
        node.setIp("127.0.0.1");
        ShadowVpnService.setPrepareResult(null); // the user has agreed to the VPN
        // The node carries only an IP; the config checked below shows the agent used port 11194
        // over tcp for it.
        agent.connect(node);
        VpnTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("connecting");
            }
        }, 5);

        VpnServer server = agent.getCurrentServer();
        Port port = server.getTotalPorts().get(0);
        // The config is written to client.conf in the cache directory with CRLF line ends, so it
        // is split on \r\n and checked line by line.
        List<String> lines = Arrays.asList(FileUtils.readFile(app.getCacheDir() + "/client.conf", "UTF-8").split("\r\n"));
        assertTrue(lines.contains("remote 127.0.0.1 11194 tcp"));
        // The first port is a PriorPort here, and its obscure key must appear in the config.
        assertTrue(lines.contains("obscure-key " + ((PriorPort) port).obscureKey));
        assertTrue(lines.contains("management " + app.getCacheDir().getAbsolutePath() + "/mgmtsocket unix"));

        // the states OpenVpnService broadcasts: attempt started, connected
        app.sendBroadcast(new Intent(VpnHelper.getVpnStatusBroadcastAction()).putExtra("status", VpnStatus.STARTING));
        app.sendBroadcast(new Intent(VpnHelper.getVpnStatusBroadcastAction()).putExtra("status", VpnStatus.CONNECTED));
        VpnTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ApiServer.getConnReports().isEmpty();
            }
        }, 10);
        // The first report must name the activated user, the host and port used, and success.
        JSONObject report = ApiServer.getConnReports().get(0);
        assertEquals(VpnData.user.mVpnId, report.getInt("user_id"));
        assertEquals("127.0.0.1", report.getString("host"));
        assertEquals(11194, report.getInt("port"));
        assertTrue(report.getBoolean("success"));
        assertTrue(events.contains("connected"));
    }

    @Test
    public void serverCheckWithARejectedAccountEmptiesTheSavedServersAndReportsNoServer() throws Exception {
        initSdk();
        // Replacing the saved password after a successful init makes the next server check run
        // with a password the server did not issue.
        VpnSharePref.getInstance().setVpnPwd("not-the-issued-password");

        // as the status panel's diagnosis starts a check
        ThreadPoolManager.getInstance().addTask(new CheckServerThread(app).enablePingServer(true));
        VpnTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("error " + VpnError.VPN_SERVER_INVALID);
            }
        }, 10);

        // After the failed check the valid list is empty both in memory and in storage, and the
        // agent is no longer prepared.
        assertTrue(VpnData.validServers.isEmpty());
        assertTrue(VpnUtils.loadValidServers(app).isEmpty());
        assertFalse(VpnAgent.getInstance().isPrepared());
    }

    /** The network type each connection report carries, on a device with no mobile radio and Wi-Fi off. */
    @Test
    public void networkTypeWithoutMobileRadioAndWifiOffIsNoNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current Wi-Fi and mobile infos are kept so the finally block can put them back.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi is present but disconnected, and there is no mobile network info at all.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        try {
            assertEquals("No_Network", VpnUtils.getNetWorkType(app));
        } finally {
            // the connectivity state outlives the test
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        }
    }

    @Test
    public void activationStepReachesEveryListenerWhenOneUnregistersItselfOnIt() throws Exception {
        initSdk();
        final List<Integer> steps = new CopyOnWriteArrayList<>();
        // This observer removes itself inside its own callback, which changes the observer set
        // while the broadcast is being delivered.
        VpnActivateReceiver.regObserver(app, new VpnActivateReceiver.IActivateListener() {
            public void onActivated(int step) {
                VpnActivateReceiver.unRegObserver(app, this);
            }
        });
        VpnActivateReceiver.IActivateListener last = new VpnActivateReceiver.IActivateListener() {
            public void onActivated(int step) {
                steps.add(step);
            }
        };
        // Registered after the self-removing observer, so it is the one whose callback shows
        // whether delivery went on past the removal.
        VpnActivateReceiver.regObserver(app, last);

        app.sendBroadcast(new Intent(VpnHelper.getActivateStatusAction()).putExtra(VpnActivateReceiver.ACTIVATE_STEP, VpnAgent.ACTIVATE_START));
        VpnTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return steps.contains(VpnAgent.ACTIVATE_START);
            }
        }, 5);
        // Removed at the end so it isn't left registered with the receiver.
        VpnActivateReceiver.unRegObserver(app, last);
    }
}
