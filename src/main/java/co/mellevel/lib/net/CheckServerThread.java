/*
 * Fetches the VPN server list from the API, falling back to a remote-config JSON, and turns it
 * into VpnServer objects with parseServers. It then TCP-probes every port on a small thread pool,
 * scores and sorts the servers, and stores them in VpnData, a serialized file and shared
 * preferences. run() lets only one check proceed at a time across all instances. It broadcasts the
 * start step before the work and the finish step after it, even when the work throws or finds no
 * list. probe() writes the port and server delays that checkServers reads next, and submitPing can
 * report them afterwards.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.ExtraPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server check: broadcasts step 103, gets the server list (API, else remote config), probes
 * every port with TCP connects, scores the servers, saves the valid and the visible ones and
 * broadcasts step 104.
 * <p>
 * List format: {"servers":[{"host","flag","country","area","vip","recommend","mtu",
 * "control_channel_mtu","prior_ports":[{"proto","port","key"}],"ports":[{"proto","port"}],
 * "extra_ports":[{"proto","port"}]}]}
 */
public class CheckServerThread extends Thread {
    /**
     * Each TCP port gets this many connect attempts, so the success percentage success * 100 / 3
     * can only be 0, 33, 66 or 100.
     */
    private static final int PROBE_TIMES = 3;
    /**
     * Connect timeout in milliseconds per attempt, so a dead TCP port ties up one pool thread for
     * up to 3 * 2000 = 6 seconds.
     */
    private static final int PROBE_TIMEOUT = 2000;
    /**
     * Volatile so that isRunning on other threads sees changes; it is only set inside the class
     * lock in run.
     */
    private static volatile boolean running = false;
    /**
     * Static, so it counts requests across all instances in the process. It is only incremented
     * while the running flag is held, so increments never overlap.
     */
    private static long checkCount = 0;
    /**
     * Kept as the application context, so a long check does not hold on to an Activity.
     */
    private Context context;
    private boolean pingServer;

    public CheckServerThread(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Also reports every probe result to the PING URL.
     */
    public CheckServerThread enablePingServer(boolean enable) {
        pingServer = enable;
        return this;
    }

    /**
     * The flag is taken here, so a check handed to a thread pool is guarded too; a second check
     * while one runs does nothing.
     */
    @Override
    public void run() {
        // The class lock makes test-and-set atomic even when separate instances start at the same
        // moment.
        synchronized (CheckServerThread.class) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            sendStep(VpnAgent.CHECK_START);
            checkServers();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Cleared before the finish broadcast, so a receiver that starts a new check on that
            // step is not turned away.
            running = false;
            sendStep(VpnAgent.CHECK_FINISH);
        }
    }

    private void checkServers() throws Exception {
        VpnUtils.setupApiServer();
        AppHelper helper = HelperFactory.getAppHelper();
        // Pre-increment, so the first request of the process passes 1.
        JSONObject json = helper.getServersFromApi(context, UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT), ++checkCount);
        if (json == null) {
            json = FirebaseConfigManager.getOnlineJson(helper.getFirebaseServerListConfigKey());
        }
        // With neither source available nothing saved earlier is touched; the finally block in run
        // still broadcasts the finish step.
        if (json == null) {
            return;
        }

        final List<VpnServer> visible = parseServers(json);
        // Pool size is clamped to 1..8: 20 servers give 8 threads, 3 servers give 3, and an empty
        // list still gives 1, because a fixed pool cannot have 0 threads.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(8, visible.size())));
        List<Callable<Object>> probes = new ArrayList<>();
        for (final VpnServer server : visible) {
            probes.add(Executors.callable(new Runnable() {
                @Override
                public void run() {
                    probe(server);
                }
            }));
        }
        // invokeAll blocks until every probe has ended, so all delays are set before the scoring
        // loop reads them. An exception inside a probe stays in its unread Future.
        pool.invokeAll(probes);
        pool.shutdown();

        List<VpnServer> valid = new ArrayList<>();
        Set<String> invalidHosts = new HashSet<>();
        for (VpnServer server : visible) {
            int failures = 0;
            for (Port port : server.getTotalPorts()) {
                if (port.delay < 0) {
                    failures++;
                }
            }
            // The score combines the count of failed ports with the server's best delay, as the
            // app helper decides.
            server.score = helper.getScore(failures, server.delay);
            // probe passes 0 to setDelay when no TCP port connected, so such servers, and those
            // with only UDP ports, end up as invalid hosts.
            if (server.delay > 0) {
                valid.add(server);
            } else {
                invalidHosts.add(server.host);
            }
        }
        // Both globals are replaced rather than merged, so hosts from an earlier check drop out.
        VpnData.sInvalidHostSet = invalidHosts;
        VpnData.visibleServers = visible;
        // The visible list is saved with its probe results, including servers that failed, unlike
        // the valid list below.
        FileUtils.write2Serializable(VpnUtils.getLocalFilename(context, "server_visible.ser"), visible);
        VpnUtils.saveServerAreas(context, visible);
        VpnUtils.saveVpnCountries(context, visible);
        // Only servers with a working port are saved, in the order the helper's sortServers gives.
        VpnUtils.saveValidServers(context, helper.sortServers(valid));
        VpnSharePref.getInstance().setPingServerTime(System.currentTimeMillis());
        VpnSharePref.getInstance().setPartPingServerTime(System.currentTimeMillis());
        // The report comes after everything is saved, and submitPing catches its own errors, so a
        // failed post cannot undo the stored results.
        if (pingServer) {
            submitPing(visible);
        }
    }

    static List<VpnServer> parseServers(JSONObject json) {
        List<VpnServer> servers = new ArrayList<>();
        JSONArray array = json.optJSONArray("servers");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // optString gives an empty string for a missing host, so entries with no host or an
            // empty one are skipped.
            if (item == null || item.optString("host").isEmpty()) {
                continue;
            }
            VpnServer server = new VpnServer();
            server.host = item.optString("host");
            server.flag = item.optString("flag", "??");
            // The default is built before optString runs, so getCountryName is called even when
            // the entry has a country.
            server.country = item.optString("country", VpnUtils.getCountryName(server.flag));
            server.area = item.optString("area", "");
            server.isVipServer = item.optBoolean("vip");
            server.recommend = item.optBoolean("recommend");
            server.mtu = item.optInt("mtu");
            // The MTU fields are read before the port arrays because each prior port is built with
            // controlChannelMtu.
            server.controlChannelMtu = item.optInt("control_channel_mtu");
            JSONArray ports = item.optJSONArray("prior_ports");
            for (int j = 0; ports != null && j < ports.length(); j++) {
                JSONObject portJson = ports.optJSONObject(j);
                // A missing proto becomes "tcp" and a missing port becomes 0, the same as for the
                // other two port kinds.
                server.priorPorts.add(new PriorPort(portJson.optString("key"), server.controlChannelMtu, server.host, portJson.optString("proto", "tcp"), portJson.optInt("port")));
            }
            ports = item.optJSONArray("ports");
            for (int j = 0; ports != null && j < ports.length(); j++) {
                JSONObject portJson = ports.optJSONObject(j);
                server.defaultPorts.add(new DefaultPort(server.host, portJson.optString("proto", "tcp"), portJson.optInt("port")));
            }
            ports = item.optJSONArray("extra_ports");
            for (int j = 0; ports != null && j < ports.length(); j++) {
                JSONObject portJson = ports.optJSONObject(j);
                ExtraPort port = new ExtraPort();
                port.host = server.host;
                port.proto = portJson.optString("proto", "tcp");
                port.port = portJson.optInt("port");
                server.extraPorts.add(port);
            }
            servers.add(server);
        }
        return servers;
    }

    /**
     * Each TCP port is connected PROBE_TIMES times; its delay weighs the average connect time by
     * the success rate. UDP ports can't be probed this way and stay unmeasured. Within each kind
     * the fastest port comes first, and the server's delay is its best port's.
     */
    private static void probe(VpnServer server) {
        // 0 means no TCP port has connected yet; it is replaced by the smallest positive port
        // delay.
        int best = 0;
        for (Port port : server.getTotalPorts()) {
            if (!"tcp".equalsIgnoreCase(port.proto)) {
                continue;
            }
            int success = 0;
            long total = 0;
            for (int i = 0; i < PROBE_TIMES; i++) {
                // The time covers protecting the socket as well as connecting.
                long start = System.currentTimeMillis();
                Socket socket = new Socket();
                try {
                    OpenVpnService.protectSocket(socket);
                    socket.connect(new InetSocketAddress(port.host, port.port), PROBE_TIMEOUT);
                    total += System.currentTimeMillis() - start;
                    success++;
                } catch (Exception e) {
                    // counted as a failed probe
                } finally {
                    FileUtils.close(socket);
                }
            }
            // Example: 2 of 3 connects succeed in 120 and 180 ms, giving a rate of 200 / 3 = 66
            // and an average of 150. Math.max(1, ...) keeps an instant connect from averaging to
            // 0, the value used when nothing succeeded.
            port.setDelay(success * 100 / PROBE_TIMES, success == 0 ? 0 : Math.max(1, total / success));
            // Reads the delay setDelay just stored and keeps the smallest positive one.
            if (port.delay > 0 && (best == 0 || port.delay < best)) {
                best = (int) port.delay;
            }
        }
        Collections.sort(server.priorPorts);
        Collections.sort(server.defaultPorts);
        Collections.sort(server.extraPorts);
        server.setDelay(best);
    }

    private void submitPing(List<VpnServer> servers) {
        try {
            JSONObject data = new JSONObject();
            // User id and token are sent only when a user is present.
            if (VpnData.user != null) {
                data.put("user_id", VpnData.user.mVpnId);
                data.put("token", VpnData.user.userToken);
            }
            data.put("app_type", VpnUtils.getMetaInt(context, "app_type"));
            data.put("user_country", VpnUtils.getCountryCode(context));
            JSONArray results = new JSONArray();
            for (VpnServer server : servers) {
                // Every port is reported, including unprobed non-TCP ones, with whatever success
                // and delay they hold.
                for (Port port : server.getTotalPorts()) {
                    JSONObject result = new JSONObject();
                    result.put("host", server.host);
                    result.put("port", port.port);
                    result.put("protocol", port.proto);
                    result.put("success", port.success);
                    result.put("delay", port.delay);
                    results.put(result);
                }
            }
            data.put("servers", results);
            // The response is not used; any failure is only printed.
            HttpsClient.getInstance().post(UrlGenerator.getUrl(UrlGenerator.Method.PING), data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void sendStep(int step) {
        // Receivers match on the activate-status action and read the step from the "step" extra.
        Intent intent = new Intent(VpnHelper.getActivateStatusAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
