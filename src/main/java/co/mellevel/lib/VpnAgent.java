/*
 * Coordinates a single VPN client for the whole process: it loads the user and server lists,
 * starts activation and server checks, picks a server and port, starts the OpenVPN service and
 * reports progress to registered listeners. connect() registers two broadcast receivers, then
 * either waits for preparation (connectPending, resumed by the activation listener on
 * CHECK_FINISH) or calls connectNow, which resolves the server, checks VPN permission, maps the
 * requested port to an index and starts the service with a timeout. Status broadcasts drive
 * ConnectReceiver, which records statistics and, on disconnect, asks reconnect() to try the next
 * port of the current server and then the next server. Listener callbacks are posted to the
 * Handler created in the constructor, and the flags disconnecting, isNeedReconnect, connecting and
 * connectPending are shared across all these paths.
 */
package co.mellevel.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.helper.RobotHelper;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.net.HttpTmpUtil;
import co.mellevel.lib.net.SubmitConnRunnable;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.AdTools;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnPrefUtil;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnStatus;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Singleton entry point; getInstance returns null until init has been called once.
 */
public class VpnAgent {
    /**
     * Codes compared in the activation listener; of these it acts only on ACTIVATE_FINISH and
     * CHECK_FINISH, plus the literal code 20 for an authorization failure.
     */
    public static final int ACTIVATE_START = 101;
    public static final int ACTIVATE_FINISH = 102;
    public static final int CHECK_START = 103;
    public static final int CHECK_FINISH = 104;
    public static final int STEP_ACTIVATE_ERROR = 110;
    public static final int STEP_ACTIVATE_SUCCESS = 111;
    public static final int STEP_PING_SERVER_ERROR = 121;
    public static final int STEP_PING_SERVER_SUCCESS = 120;
    public static final int STEP_FINISH = 130;

    /**
     * add, remove, ConnectingRunnable and ErrorRunnable hold this lock while touching
     * vpnListeners.
     */
    public static Object sLock = new Object();
    private static VpnAgent instance;
    /**
     * Wall-clock millis when the service was last started; isTimeout compares against it, and 0
     * means no start has happened yet.
     */
    private long startServiceTime;
    /**
     * Milliseconds, set through setConnectTimeout; the constructor passes 20, giving 20000.
     */
    private long connectTimeout;
    private Context context;
    private Handler handler;
    private VpnServer currentServer;
    /**
     * Index into currentServer.getTotalPorts(), not a port number; reconnect() advances it and
     * resets it to 0 when moving to another server.
     */
    private int currentPort;
    /**
     * Position in the recommended list used by getAllCountryNextServer; it is incremented before
     * use and wraps to 0.
     */
    private int nextServerIndex;
    private VpnNode selectedNode;
    private List<VpnListener> vpnListeners;
    private boolean disconnecting;//正在断开VPN
    private boolean isNeedReconnect = false;//连接断开后是否需要自动重连
    private boolean connecting;//是否正在连接
    /**
     * Set true when a server search wraps back to the start of its list, and false when
     * getTheCountryNextServer or reconnect finds a forward candidate.
     */
    private boolean reStartLoop;
    private boolean questRemain = false;
    private ConnectReceiver connectReceiver;
    private TrafficReceiver trafficReceiver;
    private boolean failToAuthorize = false;//判断Vpn服务未运行的原因是否是授权失败
    private List<VpnNode> vpnNodes;
    private boolean changeCountry = true;

    /**
     * Receives activation and server-check results; registered only when the constructor sees that
     * reactivation is needed.
     */
    private VpnActivateReceiver.IActivateListener mActivateListener = new VpnActivateReceiver.IActivateListener() {
        @Override
        public void onActivated(int code) {
            // A finished server check rebuilds vpnNodes and either resumes a connect that was
            // waiting (default port, index 0) or tells listeners the agent is prepared.
            if (code == CHECK_FINISH) {
                if (isPrepared()) {
                    vpnNodes = VpnUtils.getVpnNodes(VpnData.validServers);
                    if (connectPending) {
                        connectNow(-1);
                    } else {
                        handler.post(new PreparedRunnable());
                    }
                } else {
                    handler.post(new ErrorRunnable(VpnError.VPN_SERVER_INVALID));
                }
                // Cleared after any finished check, whether or not the servers turned out valid.
                failToAuthorize = false;
            } else if (code == 20) {
                failToAuthorize = true;
                // Resetting the stored ping time to 0 follows the reported authorization failure.
                handler.post(new ErrorRunnable(VpnError.FAIL_TO_AUTHORIZE));
                VpnSharePref.getInstance().setPingServerTime(0);
            } else if (code == ACTIVATE_FINISH) {
                // After activation a server check is queued only for a legal user, when no check
                // is running and the last partial check is absent or at least 300000 ms (5
                // minutes) old; e.g. a check 4 minutes ago gives 240000, so nothing is queued.
                long lastCheckTimeMillis = VpnSharePref.getInstance().getPartPingServerTime();
                if (VpnData.user != null && VpnData.user.mVpnId != VpnUser.ILLEGAL_USER_ID && !CheckServerThread.isRunning() &&
                        (lastCheckTimeMillis <= 0 || (System.currentTimeMillis() - lastCheckTimeMillis >= 300000L))) {
                    ThreadPoolManager.getInstance().addTask(new CheckServerThread(context));
                }
            }
        }
    };

    private boolean autoReConnect = false;
    private long installReconnectTime;
    private long adClickTime;

    private boolean connectPending;//准备完成后是否需要立即连接

    private boolean downloadSuccess = false;
    private int mtu = -1;

    private ExecutorService executorService;

    /**
     * First call builds the instance; later calls return it and ignore their context argument.
     */
    public static VpnAgent init(Context context) {
        if (instance == null) {
            synchronized (VpnAgent.class) {
                if (instance == null) {
                    instance = new VpnAgent(context);
                }
            }
        }
        return instance;
    }

    public static VpnAgent getInstance() {
        return instance;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so init must run on a thread that has
     * one; all Runnables below are posted there.
     */
    private VpnAgent(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.handler = new Handler();
        this.vpnListeners = new ArrayList<>();
        // Shared preferences are initialized before anything below reads them.
        VpnSharePref.init(context);
        setConnectTimeout(20);
        VpnHelper.init(context);
        UrlGenerator.init(context);
        if (ActivateUserThread.isNeedReactivate(context)) {
            VpnActivateReceiver.regObserver(context, mActivateListener);
        }
        VpnData.user = VpnUtils.loadUser(context);
        // Server lists load on a pool thread, so vpnNodes and VpnData lists stay unset until this
        // task runs; prepare() then runs on that same thread.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                VpnData.validServers = VpnUtils.loadValidServers(context);
                vpnNodes = VpnUtils.getVpnNodes(VpnData.validServers);
                VpnData.visibleServers = VpnUtils.loadVisibleServers(context);
                prepare();
            }
        });
        // Ad block mode is switched on only here, from the VIP state known at construction.
        if (!VpnData.isVipUser()) {
            AdTools.getInstance(context).enableBlockMode(true);
        }
    }

    public Context getContext() {
        return context;
    }

    @Deprecated
    public VpnServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Derived from currentServer on each call, so it follows server switches made by reconnect().
     */
    public VpnNode getCurrentNode() {
        return VpnUtils.getVpnNode(currentServer);
    }

    public int getCurrentPort() {
        return currentPort;
    }

    public void setQuestRemain(boolean state) {
        this.questRemain = state;
    }

    public boolean isQuestRemain() {
        return questRemain;
    }

    public void addVpnListener(VpnListener listener) {
        if (listener != null) {
            synchronized (sLock) {
                this.vpnListeners.add(listener);
            }
        }
    }

    /**
     * Matches by identity, not equals, and removes at most one entry.
     */
    public boolean removeVpnListener(VpnListener listener) {
        boolean success = false;
        if (listener != null) {
            synchronized (sLock) {
                for (Iterator<VpnListener> it = vpnListeners.iterator(); it.hasNext(); ) {
                    VpnListener item = it.next();
                    if (listener == item) {
                        it.remove();
                        success = true;
                        break;
                    }
                }
            }
        }
        return success;
    }

    public long getVpnTraffic() {
        return VpnData.getRemainBytes();
    }

    public void prepare() {
        prepare(false);
    }

    /**
     * Does nothing without a network. Otherwise it either activates the user or sets up the API
     * server, then reports prepared or starts a server check; the robot app type queues the check
     * in the pool and only when RobotHelper asks, other types start the thread directly.
     */
    public void prepare(boolean includeTestServer) {
        if (!VpnUtils.isNetworkConnected(context)) {
            return;
        }

        if (ActivateUserThread.isNeedReactivate(context) || ActivateUserThread.isNeedUpdateUer()) {
            new ActivateUserThread(context).start();
        } else {
            VpnUtils.setupApiServer();
        }

        // Passing true forces a server check even when the cached servers are already valid.
        if (isPrepared() && !includeTestServer) {
            handler.post(new PreparedRunnable());
        } else {
            if (ProductTypeManager.getAppType().intValue() == ProductTypeManager.APP_TYPE_ROBOT) {
                if (RobotHelper.needCheckServers()) {
                    ThreadPoolManager.getInstance().addTask(new CheckServerThread(context));
                }
            } else {
                new CheckServerThread(context).start();
            }
        }
    }

    public boolean isPrepared() {
        // Servers count only if the version code saved with them equals the running app's version,
        // so after an app update this is false until a new check stores the new code.
        return VpnData.isServerValid() && VpnPrefUtil.getInt(context, "version_code_server_valid", 0) == VpnUtils.getVersionCode(context);
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public void connect() {
        connect(null, -1);
    }

    public void connect(VpnNode node) {
        connect(node, -1);
    }

    /**
     * 连接VPN
     *
     * @param node 待连接的vpn节点
     * @param port 指定连接的端口，-1表示使用默认端口
     */
    public void connect(VpnNode node, int port) {
        // Enables reconnect() on later disconnect broadcasts and clears a disconnect requested
        // earlier, which would otherwise make connectNow do nothing.
        isNeedReconnect = true;
        disconnecting = false;
        selectedNode = node;
        // Receivers are created and registered on the first connect and reused for all later ones.
        if (connectReceiver == null) {
            connectReceiver = new ConnectReceiver();
            registerLocalReceiver(connectReceiver, new IntentFilter(VpnHelper.getVpnStatusBroadcastAction()));
        }
        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            registerLocalReceiver(trafficReceiver, new IntentFilter(VpnHelper.getVpnTrafficBroadcastAction()));
        }

        // When not prepared the requested port is not kept; the pending connect started from the
        // activation listener uses -1, the default.
        if (!isPrepared()) {
            connectPending = true;
            prepare();
        } else {
            connectNow(port);
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 and later require an export flag on registration; older versions instead
        // require senders to hold this app's internal-broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Setting disconnecting makes connectNow skip, makes reconnect() refuse, and lets the
        // timeout and traffic checks stop the service if it still runs.
        OpenVpnService.stopVpnService();
        connecting = false;
        disconnecting = true;
        isNeedReconnect = false;
    }

    public boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    private void setConnectTimeout(int seconds) {
        // Example: 20 seconds gives 20000 ms.
        connectTimeout = seconds * 1000;
    }

    public void setVpnName(String vpnName) {
        OpenVpnService.setVpnSessionName(vpnName);
    }

    public void setConfigIntent(PendingIntent configIntent) {
        OpenVpnService.setConfigIntent(configIntent);
    }

    public void setStoppedNotification(Notification notification) {
        OpenVpnService.setStoppedNotification(notification);
    }

    public void removeStoppedNotification() {
        OpenVpnService.removeStoppedNotification(context);
    }

    public List<VpnNode> getVpnNodes() {
        return this.vpnNodes;
    }

    public Set<String> getVpnCountries() {
        return VpnData.allCountries;
    }

    public List<VpnNode> getGroupedRecommendedFreeNodes(boolean includeAutoRandom) {
        // Free groups are flattened with the VIP flag false; the VIP variant below passes true.
        return VpnUtils.convertGroupToList(VpnData.groupedFreeNodes, false, includeAutoRandom);
    }

    /**
     * 获取按国家分类的VIP节点
     *
     * @param includeAutoRandom 自动选择的节点是否包含在地区列表内
     * @return vpn服务器信息（分类）
     */
    public List<VpnNode> getGroupedRecommendedVipNodes(boolean includeAutoRandom) {
        return VpnUtils.convertGroupToList(VpnData.groupedVipNodes, true, includeAutoRandom);
    }

    public boolean isReStartLoop() {
        return reStartLoop;
    }

    public VpnNode getSelectedNode() {
        return selectedNode;
    }

    /**
     * 设置服务api服务域名
     *
     * @param apiServerA API服务器主域名
     * @param apiServerB API服务器备用域名（未使用）
     */
    public void setApiServer(String apiServerA, String apiServerB) {
        UrlGenerator.setApiServer(apiServerA);
    }

    /**
     * 根据当前选择的国家和用户属性（vip、免费用户）来推荐连接点
     *
     * @param country              国家代码
     * @param appendingCountry     需要单独添加的国家
     * @param freeAutoConfigAppend 标识是否需要自动选择
     * @return 连接节点
     */

    public VpnNode getRecommendedNode(String country, String appendingCountry, boolean freeAutoConfigAppend) {
        return getNextRecommendedNode(null, country, appendingCountry, freeAutoConfigAppend);
    }

    public VpnNode getNextRecommendedNode(VpnNode currentNode, String country, String appendingCountry, boolean freeAutoConfigAppend) {
        return getNextRecommendedNode(currentNode, country, appendingCountry, freeAutoConfigAppend, false);
    }

    /**
     * Chooses the list: all valid servers for normal nodes, otherwise the VIP or free recommended
     * list, falling back to all valid servers when that list is empty; returns null when no list
     * has servers.
     */
    public VpnNode getNextRecommendedNode(VpnNode currentNode, String country, String appendingCountry, boolean freeAutoConfigAppend, boolean isNormalNode) {
        List<VpnServer> servers;
        if (isNormalNode) {
            servers = VpnData.validServers;
        } else {
            if (VpnData.isVipUser()) {
                servers = VpnData.sVipRecommendNodes;
            } else {
                servers = VpnData.sFreeRecommendNodes;
            }
            if (servers.size() == 0) {
                servers = VpnData.validServers;
            }
        }

        if (servers == null || servers.size() == 0) {
            return null;
        }

        // Automatic selection is only honoured for VIP users.
        if (freeAutoConfigAppend && !VpnData.isVipUser()) {
            freeAutoConfigAppend = false;
        }

        // Searches forward from the entry after the current node's host; e.g. a current node at
        // index 2 starts the search at 3, and if nothing is found the scan below restarts from 0.
        if (currentNode != null) {
            for (int nodeIndex = 0; nodeIndex < servers.size(); nodeIndex++) {
                // Host comparison ignores case; after the first match the loop stops even if no
                // next server was found.
                if (currentNode.getIp().equalsIgnoreCase(servers.get(nodeIndex).host)) {
                    VpnServer nextServer = VpnUtils.findNextRecommendedNode(freeAutoConfigAppend, country, appendingCountry, servers, nodeIndex + 1, isNormalNode);
                    if (nextServer != null) {
                        return VpnUtils.getVpnNode(nextServer);
                    }
                    break;
                }
            }
        }

        VpnServer server = VpnUtils.findNextRecommendedNode(freeAutoConfigAppend, country, appendingCountry, servers, 0, isNormalNode);
        if (server != null) {
            return VpnUtils.getVpnNode(server);
        }
        //没有可推荐的节点时保留当前节点
        return currentNode;
    }

    public void setChangeCountry(boolean changeCountry) {
        this.changeCountry = changeCountry;
    }

    public boolean isAutoReConnect() {
        return autoReConnect;
    }

    public void setAutoReConnect(boolean autoReConnect) {
        this.autoReConnect = autoReConnect;
    }

    public void setInstallReconnectTime(long time) {
        installReconnectTime = time;
    }

    /**
     * 做真实连接
     *
     * @param port 指定连接的端口，-1表示使用默认端口
     */
    private void connectNow(int port) {
        // Cleared first so a later CHECK_FINISH does not start a second connect.
        connectPending = false;
        // Skipped when a disconnect was requested or the service is already running.
        if (!disconnecting) {
            if (!OpenVpnService.isRunning()) {
                currentServer = getServer();
                if (currentServer == null) {
                    handler.post(new ErrorRunnable(VpnError.VPN_SERVER_INVALID));
                    return;
                }

                try {
                    // A non-null intent means the user has not yet granted VPN permission;
                    // listeners get it through AuthRunnable and the connect stops here.
                    Intent intent = VpnService.prepare(context);
                    if (intent != null) {
                        handler.post(new AuthRunnable());
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure of the permission check is reported as an incompatible OS.
                    handler.post(new ErrorRunnable(VpnError.OS_INCOMPATIBLE));
                    return;
                }

                // Port matching sets currentPort to the index of the entry with that number; a
                // later duplicate wins and no match keeps 0. Example: ports [443, 1194] and port
                // 1194 give index 1.
                currentPort = 0;
                if (port != -1) {
                    List<Port> servicePorts = currentServer.getTotalPorts();
                    for (int index = 0; index < servicePorts.size(); index++) {
                        Port vpnPort = servicePorts.get(index);
                        if (vpnPort.port == port) {
                            currentPort = index;
                        }
                    }
                }

                // On failure startVpnService has already posted its own error, so only success is
                // announced as connecting.
                boolean success = startVpnService();
                if (success) {
                    handler.post(new ConnectingRunnable());
                }
            }
        }
    }

    /**
     * Priority: the test server when its host equals the selected node's IP, then the valid server
     * with that host, else the first valid server; null when the server data is not valid.
     */
    private VpnServer getServer() {
        if (selectedNode != null && VpnData.testServer != null && VpnData.testServer.host.equals(selectedNode.getIp())) {
            return VpnData.testServer;
        } else if (VpnData.isServerValid()) {
            if (selectedNode != null) {
                for (VpnServer server : VpnData.validServers) {
                    if (server.host.equals(selectedNode.getIp())) {
                        return server;
                    }
                }
            }
            return VpnData.validServers.get(0);
        }

        return null;
    }

    /**
     * Returns null when servers are invalid, no server is current or the current one is the test
     * server, which ends the reconnect chain.
     */
    private VpnServer nextServer() {
        VpnServer server = null;
        if (VpnData.isServerValid()) {
            if (currentServer != null && currentServer != VpnData.testServer) {
                if (changeCountry) {
                    server = getAllCountryNextServer();
                } else {
                    server = getTheCountryNextServer();
                }
            }
        }

        return server;
    }

    /**
     * Rotates through the recommended list shared by all countries; e.g. with 3 servers and index
     * 2, the index becomes 3, wraps to 0 and reStartLoop is set.
     */
    private VpnServer getAllCountryNextServer() {
        List<VpnServer> servers;
        nextServerIndex++;
        if (VpnData.isVipUser()) {
            servers = VpnData.sVipRecommendNodes;
        } else {
            servers = VpnData.sFreeRecommendNodes;
        }

        if (servers.size() == 0) {
            servers = VpnData.validServers;
        }

        if (nextServerIndex >= servers.size() || nextServerIndex < 0) {
            reStartLoop = true;
            nextServerIndex = 0;
        }
        return servers.get(nextServerIndex);
    }

    /**
     * Walks the valid servers until the current host is found, then takes the next one whose flag
     * matches the selected node's flag, or simply the next one when no node is selected.
     */
    private VpnServer getTheCountryNextServer() {
        String selectedCountry = selectedNode == null ? null : selectedNode.getFlag();
        VpnServer server = null;
        boolean started = false;
        for (VpnServer vpnServer : VpnData.validServers) {
            if (!started) {
                if (vpnServer.host.equalsIgnoreCase(currentServer.host)) {
                    started = true;
                }
            } else {
                if (selectedCountry != null) {
                    if (vpnServer.flag.equalsIgnoreCase(selectedCountry)) {
                        server = vpnServer;
                        reStartLoop = false;
                        break;
                    }
                } else {
                    server = vpnServer;
                    reStartLoop = false;
                    break;
                }
            }
        }

        //没有找到下一节点 或者 使用默认节点
        if (server == null) {
            // Nothing after the current server matched, so the search wraps: the first server with
            // the selected flag, or failing that the first valid server.
            reStartLoop = true;
            for (VpnServer vpnServer : VpnData.validServers) {
                if (selectedCountry != null) {
                    if (vpnServer.flag.equalsIgnoreCase(selectedCountry)) {
                        server = vpnServer;
                        break;
                    }
                } else {
                    server = vpnServer;
                    break;
                }
            }
            if (server == null) {
                server = VpnData.validServers.get(0);
            }
        }

        return server;
    }

    /**
     * 启动VPN服务
     *
     * @return true 成功启动；false 启动失败
     */
    private boolean startVpnService() {
        try {
            // Drops a timeout left over from an earlier attempt so it cannot stop this new start.
            handler.removeCallbacks(timeoutRunnable);
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                handler.post(new ErrorRunnable(VpnError.VPN_NOT_AUTH));
                return false;
            }

            // The config file is written for currentServer and the port index before the service
            // starts; a false result or any exception ends in VPN_CONFIG_INVALID.
            boolean success = VpnUtils.saveConfigFile(context, currentServer, currentPort);
            if (success) {
                Intent serviceIntent = new Intent(context, OpenVpnService.class);
                context.startService(serviceIntent);
                startServiceTime = System.currentTimeMillis();
                // The start time and the delayed check together drive isTimeout and
                // timeoutRunnable.
                handler.postDelayed(timeoutRunnable, connectTimeout);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        handler.post(new ErrorRunnable(VpnError.VPN_CONFIG_INVALID));
        return false;
    }

    /**
     * Stops the service when it is still not connected and either a disconnect was requested or
     * the timeout has passed.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnected() && (disconnecting || isTimeout())) {
                OpenVpnService.stopVpnService();
            }
        }
    };

    private boolean isTimeout() {
        // Example: a start at time T with a 20000 ms timeout counts as timed out from T+20000 on,
        // and only while not connected.
        return !isConnected() && startServiceTime > 0 && System.currentTimeMillis() - startServiceTime >= connectTimeout;
    }

    /**
     * 是否是因为授权失败导致的Vpn服务失败
     */
    public boolean isFailToAuthorize() {
        return failToAuthorize;
    }

    /**
     * Returns true only when a retry was scheduled. It refuses when no server is current, a
     * disconnect was requested, reconnecting is off or VPN permission is no longer granted.
     */
    private boolean reconnect() {
        if (currentServer == null || disconnecting || !isNeedReconnect) {
            return false;
        }

        try {
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        //先尝试下一个端口
        currentPort++;
        // Example: a server with 2 ports at index 0 moves to index 1 and offers it; at index 1 it
        // reaches 2, so the next server is tried instead.
        if (currentPort < currentServer.getTotalPorts().size()) {
            Port port = currentServer.getTotalPorts().get(currentPort);
            reStartLoop = false;
            // The first listener whose tryNextPort returns true accepts the port, and a restart
            // follows 1 second later; if none accepts, the next server is tried.
            for (VpnListener vpnListener : vpnListeners) {
                if (vpnListener.tryNextPort(port.port, port.proto)) {
                    handler.postDelayed(new ReconnectRunnable(), 1000);
                    return true;
                }
            }
        }

        // currentServer is replaced even when nextServer returns null, and then later reconnect()
        // calls stop at their first check.
        currentPort = 0;
        currentServer = nextServer();
        if (currentServer != null) {
            for (VpnListener vpnListener : vpnListeners) {
                if (vpnListener.tryNextNode(VpnUtils.getVpnNode(currentServer))) {
                    handler.postDelayed(new ReconnectRunnable(), 1000);
                    return true;
                }
            }
        }

        return false;
    }

    public long getAdClickTime() {
        return adClickTime;
    }

    public void setAdClickTime(long adClickTime) {
        this.adClickTime = adClickTime;
    }

    public void submitConnInfo(Runnable runnable) {
        ThreadPoolManager.getInstance().addTask(runnable);

    }

    /**
     * Runs on the pool: fetching the test file from the current host marks success and reads the
     * stored MTU, then connection info is submitted. A failed fetch keeps the mtu field from an
     * earlier run, and a positive value is then sent negated to mark the failure.
     */
    private void downloadMtuAndSubmit(final long connStartTime) {
        downloadSuccess = false;
        submitConnInfo(new Runnable() {
            @Override
            public void run() {
                try {
                    String ip = currentServer == null ? "" : currentServer.host;
                    String url = "http://" + ip + "/test.conf";
                    HttpTmpUtil.getInstance().get(url, null);
                    mtu = VpnPrefUtil.getInt(context, "valid_mtu", -1);
                    downloadSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mtu > 0 && !downloadSuccess) {
                    submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, -mtu, true));
                } else {
                    submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, mtu, true));
                }

                if (mtu > 0) {
                    Map<String, String> map = new HashMap<>();
                    map.put("country", VpnUtils.getCountryCode(context));
                    map.put("isWifi", String.valueOf(VpnUtils.isWifiConnected(context)));
                    if (downloadSuccess) {
                        StatAgent.onEvent(context, "mtu_download_success", map);
                    } else {
                        //下载mtu失败的后台降级并统计
                        String mtuStr = VpnPrefUtil.getInt(context, "valid_mtu", -1) + "";
                        String allMts = VpnPrefUtil.getString(context, "all_mtus");
                        // all_mtus is a comma list; the entry before the current valid_mtu
                        // replaces it. Example: "1500,1400,1300" with 1400 gives index 1, so 1500
                        // is stored; a value at index 0 stays unchanged.
                        List<String> all = new ArrayList<>(Arrays.asList(allMts.split(",")));
                        int index = all.indexOf(mtuStr);
                        if ((index - 1) >= 0) {
                            VpnPrefUtil.applyInt(context, "valid_mtu", Integer.valueOf(all.get(index - 1)));
                            VpnPrefUtil.applyLong(context, "save_valid_mtu_millis", System.currentTimeMillis());
                        }
                        StatAgent.onEvent(context, "mtu_download_failed", map);

                        JSONObject json = FirebaseConfigManager.getOnlineJson("mtu_test");
                        // The online mtu_test config decides whether a failed fetch triggers a
                        // reconnect.
                        boolean mtuReconnect = json == null ? false : json.optBoolean("mtu_reconnect");
                        if (mtuReconnect) {
                            //下载失败时按在线配置重连一次VPN
                            Intent intent = new Intent(VpnHelper.getVpnStatusBroadcastAction());
                            // Broadcast on the same status action ConnectReceiver listens to,
                            // carrying status 999.
                            intent.putExtra("status", 999);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
        });
    }

    public void reActivateUser() {
        // Activation is queued when there is no user, the account equals a fixed test account, the
        // account is empty or both user ids are 0.
        String uuid = VpnUtils.getVpnAccount();
        if (VpnData.user == null || uuid.equals("testuser2cc245c4-e790-4e42") ||
                TextUtils.isEmpty(uuid) || (VpnData.user.mRealId == 0 && VpnData.user.mVpnId == 0)) {
            ThreadPoolManager.getInstance().addTask(new ActivateUserThread(context));
        }
    }

    /**
     * Returns true at the first listed package found; getApplicationInfo throws for packages that
     * are not installed, which is caught per package so the loop goes on.
     */
    private boolean isACAppsInstalled(Context context) {
        String[] packages = new String[]{
                "free.vpn.unblock.proxy.vpnmaster",
                "free.vpn.unblock.proxy.vpnpro",
                "co.acnet.hotvpn",
                "free.vpn.unblock.proxy.vpnmonster",
                "free.vpn.unblock.proxy.vpnpanda"
        };
        for (String packageItem : packages) {
            try {
                if (context.getPackageManager().getApplicationInfo(packageItem, 0) != null) {
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null means permission is already granted or the check threw.
     */
    public Intent getPrepareIntent() {
        Intent intent = null;
        try {
            intent = VpnService.prepare(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return intent;
    }

    public long getPingServerTime() {
        return VpnSharePref.getInstance().getPingServerTime();
    }

    public long getPartPingServerTime() {
        return VpnSharePref.getInstance().getPartPingServerTime();
    }

    public void sendStat(String eventName) {
        sendStat(eventName, null, null);
    }

    /**
     * Every event carries connection state, network type and country; the extra pair is added only
     * when both key and value are non-null.
     */
    public void sendStat(String eventName, String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        map.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        map.put("country", VpnUtils.getCountryCode(context));
        if (key != null && value != null) {
            map.put(key, value);
        }
        StatAgent.onEvent(context, eventName, map);
    }

    /**
     * False whenever no service instance exists.
     */
    public boolean isShuntVpnTraffic() {
        OpenVpnService service = OpenVpnService.getInstance();
        if (service != null) {
            return service.isShuntTraffic();
        }
        return false;
    }

    public boolean isSkipVPNTraffic() {
        OpenVpnService service = OpenVpnService.getInstance();
        if (service != null) {
            return service.isShuntTraffic();
        }
        return false;
    }

    public void statShuntTraffic(String eventName) {
        if (isShuntVpnTraffic()) {
            StatAgent.onEvent(context, eventName, "country", VpnUtils.getCountryCode(context));
        }
    }

    /**
     * The extra pair is added when the key is non-empty, even if the value is null.
     */
    public void statShuntTraffic(String eventName, String key, String value) {
        if (isShuntVpnTraffic()) {
            Map<String, String> map = new HashMap<>();
            map.put("country", VpnUtils.getCountryCode(context));
            if (!TextUtils.isEmpty(key)) {
                map.put(key, value);
            }
            StatAgent.onEvent(context, eventName, map);
        }
    }

    public void sendSkipVPNStat(String eventName) {
        if (isSkipVPNTraffic()) {
            Map<String, String> map = new HashMap<>();
            map.put("country", VpnUtils.getCountryCode(context));
            StatAgent.onEvent(context, eventName, map);
        }
    }

    /**
     * Tracks connStatus so repeated CONNECTED broadcasts notify only once, and connStartTime for
     * the durations it reports.
     */
    private class ConnectReceiver extends BroadcastReceiver {
        private int connStatus = VpnStatus.DISCONNECTED;
        private long connStartTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status extra is treated as a disconnect.
            final int status = intent.getIntExtra("status", VpnStatus.DISCONNECTED);
            if (status == VpnStatus.STARTING) {
                //开始连接
                connStatus = VpnStatus.STARTING;
                connStartTime = System.currentTimeMillis();
            } else if (status == VpnStatus.CONNECTED) {
                //连接成功
                if (connStatus != VpnStatus.CONNECTED) {
                    connStatus = VpnStatus.CONNECTED;
                    handler.post(new ConnectedRunnable());
                    AppHelper appHelper;
                    try {
                        appHelper = HelperFactory.getAppHelper();
                    } catch (AppTypeNotFoundException e) {
                        e.printStackTrace();
                        // If no app helper exists this return also skips the timeout removal, the
                        // reconnect flag, the install-reconnect stat and reactivation below.
                        return;
                    }

                    if (appHelper.isMTUTest()) {
                        downloadMtuAndSubmit(connStartTime);
                    } else {
                        submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, true));
                    }

                    if (currentServer != null) {
                        Map<String, String> map = new HashMap<>();
                        // Seconds, rounded: 2600 ms becomes 2.6 and then 3.
                        map.put("conn_time", Math.round((System.currentTimeMillis() - connStartTime) / 1000f) + "");
                        map.put("host", currentServer.host);
                        map.put("isWifi", VpnUtils.isWifiConnected(context) + "");
                        map.put("type", "success");
                        StatAgent.onEvent(context, "vpn_5_connection_info", map);
                    }
                }

                // The connection succeeded, so the pending timeout must not stop the service.
                handler.removeCallbacks(timeoutRunnable);

                if (isACAppsInstalled(context)) {
                    // With any of the listed packages installed, a later drop is not retried.
                    isNeedReconnect = false;
                }

                if (autoReConnect) {
                    autoReConnect = false;
                    // Whole seconds since setInstallReconnectTime was called.
                    long seconds = (System.currentTimeMillis() - installReconnectTime) / 1000;
                    sendStat("vpn_6_install_reconnect_succ", "time", String.valueOf(seconds));
                }

                reActivateUser();
            } else if (status == VpnStatus.DISCONNECTED) {
                //连接断开
                int appType = ProductTypeManager.getAppType().intValue();
                // Default of 9000 ms, which the online "timeout" value can override.
                long connectTime = 9000;
                if (currentServer != null) {
                    JSONObject paramJson = FirebaseConfigManager.getOnlineJson("connect_vpn_param.json");
                    if (paramJson != null) {
                        connectTime = paramJson.optLong("timeout", 9000);
                    }

                    // A drop the user did not ask for is recorded as an error. A requested
                    // disconnect is recorded as a shut-down only if it never connected and more
                    // than connectTime passed; e.g. 12 s after start with 9000 ms qualifies.
                    if (!disconnecting) {
                        if (appType == ProductTypeManager.APP_TYPE_SNAP) {
                            submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, currentServer.mtu, false));
                        } else {
                            submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, false));
                        }

                        Map<String, String> map = new HashMap<>();
                        map.put("conn_time", Math.round((System.currentTimeMillis() - connStartTime) / 1000f) + "");
                        map.put("host", currentServer.host);
                        map.put("isWifi", VpnUtils.isWifiConnected(context) + "");
                        map.put("type", "error");
                        StatAgent.onEvent(context, "vpn_5_connection_info", map);
                        // Restarted so the next record measures from this drop.
                        connStartTime = System.currentTimeMillis();
                    } else if (connStatus != VpnStatus.CONNECTED && (System.currentTimeMillis() - connStartTime) > connectTime) {
                        if (appType == ProductTypeManager.APP_TYPE_SNAP) {
                            submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, currentServer.mtu, false));
                        } else {
                            submitConnInfo(new SubmitConnRunnable(context, connStartTime, currentServer, currentPort, false));
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("conn_time", Math.round((System.currentTimeMillis() - connStartTime) / 1000f) + "");
                        map.put("host", currentServer.host);
                        map.put("isWifi", VpnUtils.isWifiConnected(context) + "");
                        map.put("type", "shut_down");
                        StatAgent.onEvent(context, "vpn_5_connection_info", map);
                        connStartTime = System.currentTimeMillis();
                    }
                }

                // When a retry is scheduled the status is reset without telling listeners;
                // otherwise DISCONNECTED is posted once per change and the user is saved.
                if (reconnect()) {
                    connStatus = VpnStatus.DISCONNECTED;
                } else if (connStatus != VpnStatus.DISCONNECTED) {
                    connStatus = VpnStatus.DISCONNECTED;
                    handler.post(new DisconnectedRunnable());
                    VpnUtils.saveUser(context, VpnData.user);
                }
            }
        }
    }

    /**
     * Forwards the byte counters (0 when missing) and, since it runs on every traffic update, also
     * stops the service once a disconnect is requested or the timeout passes.
     */
    private class TrafficReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            for (VpnListener vpnListener : vpnListeners) {
                vpnListener.onTrafficUpdated(intent.getLongExtra("sent", 0), intent.getLongExtra("recv", 0));
            }

            if (disconnecting || isTimeout()) {
                OpenVpnService.stopVpnService();
            }
        }
    }

    /**
     * Runs on the handler thread; connecting is set before listeners hear about it.
     */
    private class ConnectingRunnable implements Runnable {
        @Override
        public void run() {
            connecting = true;
            VpnNode vpnNode = VpnUtils.getVpnNode(currentServer);
            synchronized (sLock) {
                for (VpnListener vpnListener : vpnListeners) {
                    vpnListener.onConnecting(vpnNode);
                }
            }
            StatUtil.sendStat(context, "vpn_4_connect_start_include_cancel", "host", currentServer.host);
        }
    }

    /**
     * Clears connecting; the host is added to the start stat only when a server is known.
     */
    private class ConnectedRunnable implements Runnable {
        @Override
        public void run() {
            connecting = false;
            VpnNode vpnNode = VpnUtils.getVpnNode(currentServer);
            for (VpnListener vpnListener : vpnListeners) {
                vpnListener.onConnected(vpnNode);
            }
            if (currentServer != null) {
                StatUtil.sendStat(context, "vpn_4_connect_start", "host", currentServer.host);
            } else {
                StatUtil.sendStat(context, "vpn_4_connect_start");
            }
            StatUtil.sendStat(context, "vpn_4_connect_succ");
        }
    }

    private class DisconnectedRunnable implements Runnable {
        @Override
        public void run() {
            connecting = false;
            VpnNode vpnNode = VpnUtils.getVpnNode(currentServer);
            for (VpnListener vpnListener : vpnListeners) {
                vpnListener.onDisconnected(vpnNode);
            }
        }
    }

    /**
     * Checks isNeedReconnect again because disconnect() may run during the 1 second delay; it
     * restarts with the server and port that reconnect() left.
     */
    private class ReconnectRunnable implements Runnable {
        @Override
        public void run() {
            if (isNeedReconnect) {
                startVpnService();
            }
        }
    }

    /**
     * Reports the error code with its message from VpnError to every listener, then logs a connect
     * error.
     */
    private class ErrorRunnable implements Runnable {
        private int error;

        public ErrorRunnable(int error) {
            this.error = error;
        }

        @Override
        public void run() {
            synchronized (sLock) {
                for (VpnListener vpnListener : vpnListeners) {
                    vpnListener.onError(error, VpnError.getMessage(error));
                }
            }
            StatUtil.sendStat(context, "vpn_4_connect_error");
        }
    }

    /**
     * Permission is checked again when this runs, so if it was granted in the meantime no listener
     * is called.
     */
    private class AuthRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = OpenVpnService.prepare(context);
            if (intent != null) {
                for (VpnListener vpnListener : vpnListeners) {
                    vpnListener.onAuth(intent);
                }
            }
        }
    }

    /**
     * Tells listeners the agent is prepared, then logs the prepare event with the country.
     */
    private class PreparedRunnable implements Runnable {
        @Override
        public void run() {
            for (VpnListener vpnListener : vpnListeners) {
                vpnListener.onPrepared();
            }
            StatAgent.onEvent(context, "vpn_4_connect_prepare", "country", VpnUtils.getCountryCode(context));
        }
    }
}
