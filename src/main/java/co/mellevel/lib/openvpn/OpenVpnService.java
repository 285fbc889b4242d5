/*
 * Runs the app's VPN in one of two modes. In the normal mode, onStartCommand starts an OpenVPN
 * management thread and a process thread. The management thread feeds addresses, routes and DNS
 * servers into the add/set methods here and then calls openTun to build the tunnel. In block mode,
 * a catch-all tunnel is opened and every packet read from it is dropped. A static instance set in
 * onCreate lets the static helpers report status, protect sockets and stop the service. close() is
 * the teardown used on disconnect, revoke, destroy, process death and network loss.
 */
package co.mellevel.lib.openvpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnStatus;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vpnsdk.R;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnService extends VpnService implements VpnStatus.ByteCountListener {

    public static final String TAG = "openvpn";
    public static final String CLIENT_CONFIG_FILE = "client.conf";
    public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;
    private boolean shuntTraffic = false;//表示当前的VPN是否设置了广告应用直连
    private boolean isNetWorkClose = false;//记录VPN是否因为无网络被关闭的标记
    private static boolean DEBUG = false;

    /**
     * Runs only while connected and with the notification setting on. The positional format puts
     * the halved per-call differences in front of the totals, so a diffIn of 20480 bytes is shown
     * as the rate of 10240 bytes.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (_connected && VpnSharePref.getInstance().getNotificationStatus(true)) {
            String content = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s",
                    NotificationHelper.humanReadableByteCount(in, false),
                    NotificationHelper.humanReadableByteCount(diffIn / 2, true),
                    NotificationHelper.humanReadableByteCount(out, false),
                    NotificationHelper.humanReadableByteCount(diffOut / 2, true)
            );
            notificationHelper.showNotification(this, content, null, VpnStatus.CONNECTED);
        }
    }

    /**
     * Returned by onBind only for the bind action, so a bound client can call getService and reach
     * this running instance directly.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private LocalBinder binder;
    /**
     * Volatile because it is set on the main thread in onStartCommand and close, and read by the
     * drain loop on a pool thread in blockTunnel. Clearing it ends that loop once its current read
     * returns.
     */
    private volatile boolean blockMode;

    /**
     * Static handle to the live service, set in onCreate. The static helpers treat null as meaning
     * no service is running.
     */
    private static OpenVpnService _instance;
    /**
     * Written by onStatus and close. It is true only while the last reported management status was
     * CONNECTED.
     */
    private static boolean _connected = false;

    private static String vpnSessionName = "OpenVPNService";

    private static Future<List<String>> allowAppListFuture;

    private static synchronized void setInstance(OpenVpnService instance) {
        _instance = instance;
    }

    public static OpenVpnService getInstance() {
        return _instance;
    }

    /**
     * Both conditions are needed: a service must exist and the last status must have been
     * CONNECTED.
     */
    public static synchronized boolean isConnected() {
        return _instance != null && _connected;
    }

    /**
     * Checks the system VPN network state, so a VPN that this process does not run is reported as well.
     */
    public static synchronized boolean isAnyVpnConnected(Context context) {
        // Below API 21 this always returns false. Above it, a VPN that is still connecting also
        // counts as connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo vpnInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            return (vpnInfo != null && vpnInfo.isConnectedOrConnecting());
        } else {
            return false;
        }
    }

    /**
     * Whether the management thread of this service is active
     */
    public static synchronized boolean isRunning() {
        return _instance != null && _instance.manager != null;
    }

    /**
     * Not synchronized, and it reads the manager again on each call. It returns DISCONNECTED when
     * there is no service or no management thread.
     */
    public static int getVpnStatus() {
        if (_instance != null && _instance.manager != null) {
            return _instance.manager.getStatus();
        } else {
            return VpnStatus.DISCONNECTED;
        }
    }

    /**
     * Each protectSocket overload sends a socket around the tunnel through the live instance. It
     * returns false when no instance exists or protect throws, so callers must check the result.
     */
    public static synchronized boolean protectSocket(int fd) {
        try {
            if (_instance != null) {
                return _instance.protect(fd);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static synchronized boolean protectSocket(DatagramSocket socket) {
        try {
            if (_instance != null) {
                return _instance.protect(socket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static synchronized boolean protectSocket(Socket socket) {
        try {
            if (_instance != null) {
                return _instance.protect(socket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With create true, the service is started first so it outlives the binding. Flags 0 mean the
     * bind alone does not create the service. The action is set only for binding, so onBind
     * returns LocalBinder instead of VpnService's own binder.
     */
    public static void bindVpnService(Context context, ServiceConnection conn, boolean create) {
        Intent intent = new Intent(context, OpenVpnService.class);
        if (create) {
            context.startService(intent);
        }

        if (conn != null) {
            try {
                intent.setAction(VpnHelper.getBindServiceAction());
                context.bindService(intent, conn, 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The list must be non-null; it is converted and passed on.
     */
    public static void startBlockMode(Context context, List<String> allowAppList) {
        startBlockMode(context, allowAppList.toArray(new String[0]));
    }

    /**
     * onStartCommand reads the "mode" and "whiteList" extras and excludes the listed packages from
     * the drop-all tunnel.
     */
    public static void startBlockMode(Context context, String[] allowAppList) {
        Intent intent = new Intent(context, OpenVpnService.class);
        intent.putExtra("mode", "block");
        intent.putExtra("whiteList", allowAppList);
        context.startService(intent);
    }

    /**
     * Any exception from close is printed and swallowed.
     */
    public static synchronized void stopVpnService() {
        if (_instance != null) {
            try {
                _instance.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void enableDebug(boolean debug) {
        DEBUG = debug;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    /**
     * Both are static and so shared across service instances. openTun attaches _configIntent to
     * every tunnel it builds, and close posts stoppedNotification once and then clears it.
     */
    private static PendingIntent _configIntent;
    private static Notification stoppedNotification;

    public static synchronized void setConfigIntent(PendingIntent intent) {
        _configIntent = intent;
    }

    public static synchronized void setStoppedNotification(Notification notification) {
        stoppedNotification = notification;
    }

    public static synchronized void cancelStoppedNotification() {
        stoppedNotification = null;
    }

    /**
     * Removes a notification already posted under SERVICE_STOPPED_NOTIFICATION_ID.
     * cancelStoppedNotification only drops one that has not been posted yet.
     */
    public static void removeStoppedNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
    }

    private NotificationHelper notificationHelper;

    private OpenVpnManagementThread manager;

    /**
     * 5 * 60 * 1000 = 300000 ms, or five minutes. It is the default delay before closing after
     * network loss, and the window after an ad click in which a package install triggers the
     * reconnect flow.
     */
    static private final long VPN_INSTALL_RECONNECT_INTERVAL = 5 * 60 * 1000;
    private static long VPN_STOP_AFTER_LOST_NETWORK = VPN_INSTALL_RECONNECT_INTERVAL;
    /**
     * Converts seconds to milliseconds, so 60 becomes 60000. Zero or a negative value disables the
     * timed stop, because onChanged requires a positive delay.
     */
    public static synchronized void setStopTimeAfterNetworkLost(int timeInSeconds) {
        VPN_STOP_AFTER_LOST_NETWORK = timeInSeconds * 1000;
    }

    public static synchronized void setVpnSessionName(String name) {
        if (!TextUtils.isEmpty(name))
            vpnSessionName = name;
    }

    /**
     * Returns false when there is no service or no manager; otherwise the management thread
     * decides.
     */
    public static boolean wouldReconnected() {
        return _instance != null && _instance.manager != null ? _instance.manager.wouldReconect() : false;
    }

    /**
     * Created in onCreate, which runs on the main thread, so the stop, restart and stopSelf
     * runnables posted here run there.
     */
    private Handler handler;

    public OpenVpnService() {
    }

    /**
     * The instance, handler and helpers are all set before the network observer is registered,
     * because its callback uses handler and getVpnStatus.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper();
        VpnStatus.addByteCountListener(this);
        setInstance(this);
        VpnHelper.init(this);
        binder = new LocalBinder();
        handler = new Handler();
        VpnNetworkChangedReceiver.regObserver(this, mNetworkChangeListener);
    }

    /**
     * Only intents carrying the bind action get LocalBinder. Any other intent, including the
     * system's VPN bind, gets VpnService's binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(VpnHelper.getBindServiceAction())) {
            return binder;
        }

        return super.onBind(intent);
    }

    /**
     * Removes the byte-count listener first, so a destroyed service no longer updates its
     * notification, and then tears down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnStatus.removeByteCountListener(this);
        close();
    }

    /**
     * Block mode builds its tunnel synchronously and returns START_STICKY. Otherwise startOpenVpn
     * runs on a new thread because stopping an old session sleeps. The mStarting and manager
     * checks make repeated start commands do nothing while a start is pending or a session is
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "block".equalsIgnoreCase(intent.getStringExtra("mode"))) {
            blockMode = true;
            startBlockService(intent.getStringArrayExtra("whiteList"));
            return START_STICKY;
        } else {
            blockMode = false;
            if (manager == null && !mStarting) {
                mStarting = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startOpenVpn();
                    }
                }).start();
            }
        }
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Stops any previous session before opening the management interface. If the interface fails
     * to open, no process thread is started and close stops the service. mStarting is cleared on
     * both branches, so a later start command can try again.
     */
    private void startOpenVpn() {
        String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;

        String[] argv = VPNLaunchHelper.buildOpenvpnArgv(this);

        // Stop the previous session by interrupting the thread.
        stopOldOpenVPNProcess();

        // Open the management interface before launching the OpenVPN process
        OpenVpnManagementThread socketManager = new OpenVpnManagementThread(this, managementListener);
        if (socketManager.openManagementInterface()) {
            new Thread(socketManager, "OpenVPNManagementThread").start();
            manager = socketManager;

            OpenVPNThread processRunnable = new OpenVPNThread(this, argv, nativeLibraryDir);
            synchronized (mProcessLock) {
                mProcessThread = new Thread(processRunnable, "OpenVPNProcessThread");
                mProcessThread.start();
            }

            mStarting = false;
        } else {
            mStarting = false;
            close();
        }
    }

    /**
     * If the manager accepts the disconnect, this waits 1 s for the session to end. It then drops
     * the manager and interrupts the process thread, which waits another second, so the call can
     * block for about 2 s.
     */
    private void stopOldOpenVPNProcess() {
        if (manager != null) {
            if (manager.disconnect()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }

            manager = null;
        }

        forceStopOpenVpnProcess();
    }

    /**
     * Holds mProcessLock through the interrupt and the wait, so start and close cannot replace
     * mProcessThread in the meantime.
     */
    public void forceStopOpenVpnProcess() {
        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mProcessThread.interrupt();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                mProcessThread = null;
            }
        }
    }

    /**
     * Removing before posting leaves a single pending stop. A delayed network-loss stop is
     * replaced by one that runs at once on the handler thread.
     */
    public void processDied() {
        // the actual shut down
        handler.removeCallbacks(stopVpnRunnable);
        handler.post(stopVpnRunnable);
    }

    /**
     * onStatus records the connection flag and rebroadcasts the status. On DISCONNECTED it tears
     * down and removes the foreground notification; on CONNECTED it shows the notification and
     * reports a stat event if that fails. onError sends the code and the error text under the same
     * broadcast action.
     */
    private OpenVpnManagementThread.ManagementListener managementListener = new OpenVpnManagementThread.ManagementListener() {
        @Override
        public void onStatus(int status) {
            if (DEBUG) {
                Log.i(TAG, "Current status:" + status);
            }

            // Set before the broadcast, so receivers that call isConnected already see the new
            // state.
            _connected = status == VpnStatus.CONNECTED;
            Intent intent = new Intent(VpnHelper.getVpnStatusBroadcastAction());
            intent.putExtra("status", status);
            sendBroadcast(intent);

            if (status == VpnStatus.DISCONNECTED) {
                close();
                setNotificationVisible(OpenVpnService.this, false);
            }

            if (_connected) {
                try {
                    notificationHelper.setDisplayBytecount(_connected);
                    String msg = notificationHelper.getContentMsg(OpenVpnService.this, status);
                    notificationHelper.showNotification(OpenVpnService.this, msg, msg, status);
                } catch (Exception e) {
                    StatAgent.onEvent(getApplicationContext(), "notificationHelper showNotification error");
                }
            }
        }

        @Override
        public void onError(int code, String msg) {

            Intent intent = new Intent(VpnHelper.getVpnStatusBroadcastAction());
            intent.putExtra("status", code);
            intent.putExtra("error", msg);
            sendBroadcast(intent);
        }
    };


    /**
     * Only the active network is checked. A missing ConnectivityManager counts as offline.
     */
    private static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                return false;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (Throwable e) {
            if (DEBUG) {
                Log.w(TAG, "Check network exception:" + e.getMessage());
            }
            return true;//防止异常出现，影响VPN连接。
        }
    }

    /**
     * Does nothing when no instance exists. Hiding also calls stopForeground(true), which removes
     * the ongoing notification.
     */
    public static void setNotificationVisible(Context context, boolean visible) {
        if (_instance != null) {
            _instance.notificationHelper.setDisplayBytecount(visible);
            if (!visible) {
                _instance.stopForeground(true);
            }
        }
    }

    /**
     * Applies exclusions from the online config to a tunnel being built. shuntAds gates only the
     * ad list. shuntTraffic ends up true only if the app itself or an ad app was excluded, and
     * openTun then registers the install receiver.
     */
    public void setShuntApps(VpnService.Builder builder, String packageName, boolean shuntAds) {
        shuntTraffic = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The keys read are shunt_self, ad_apps and p2p_apps. Excluding p2p apps does not set
            // shuntTraffic. An app that is not installed is skipped; any other exception partway
            // keeps the exclusions already added. Below API 21 nothing is excluded.
            JSONObject shuntConfig = FirebaseConfigManager.getOnlineJson("vpn_shunt_config.json");
            if (shuntConfig != null) {
                try {
                    if (shuntConfig.optBoolean("shunt_self")) {
                        builder.addDisallowedApplication(packageName);
                        shuntTraffic = true;
                    }

                    JSONArray adApps = shuntConfig.optJSONArray("ad_apps");
                    if (shuntAds && adApps != null && adApps.length() > 0) {
                        for (int i = 0; i < adApps.length(); i++) {
                            try {
                                builder.addDisallowedApplication(adApps.optString(i));
                                shuntTraffic = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                // Not installed: nothing to exclude, the next app is tried.
                            }
                        }
                    }

                    JSONArray p2pApps = shuntConfig.optJSONArray("p2p_apps");
                    if (p2pApps != null && p2pApps.length() > 0) {
                        for (int i = 0; i < p2pApps.length(); i++) {
                            try {
                                builder.addDisallowedApplication(p2pApps.optString(i));
                            } catch (PackageManager.NameNotFoundException e) {
                                // Not installed: nothing to exclude, the next app is tried.
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The no-network stat is sent only when onChanged scheduled this stop. The flag is then reset,
     * so later stops from other causes are not counted as network loss.
     */
    private Runnable stopVpnRunnable = new Runnable() {
        @Override
        public void run() {
            close();
            if (isNetWorkClose) {
                VpnAgent.getInstance().sendStat("vpn_5_unactive_disconnect", "reason", "no_network");
                isNetWorkClose = false;
            }
        }
    };

    /**
     * Posted 10 s after a newly installed app is launched. It reconnects to the selected node,
     * turns auto-reconnect on and records the reconnect time.
     */
    private Runnable startVpnRunnable = new Runnable() {
        @Override
        public void run() {
            VpnAgent vpnAgent = VpnAgent.getInstance();
            vpnAgent.connect(vpnAgent.getSelectedNode());
            vpnAgent.setAutoReConnect(true);
            vpnAgent.setInstallReconnectTime(System.currentTimeMillis());
        }
    };

    /**
     * Registered in onCreate and removed by close. When the network returns, any pending stop is
     * cancelled. When the network is lost while connected, a stop is scheduled
     * VPN_STOP_AFTER_LOST_NETWORK later (300000 ms by default), replacing any earlier one.
     */
    private VpnNetworkChangedReceiver.INetworkChangeListener mNetworkChangeListener = new VpnNetworkChangedReceiver.INetworkChangeListener<OpenVpnService>(this) {

        @Override
        public void onChanged(Context context) {
            if (isNetworkConnected(context)) {
                handler.removeCallbacks(stopVpnRunnable);
                isNetWorkClose = false;
            } else {
                if (VPN_STOP_AFTER_LOST_NETWORK > 0 && getVpnStatus() == VpnStatus.CONNECTED) {
                    handler.removeCallbacks(stopVpnRunnable);
                    handler.postDelayed(stopVpnRunnable, VPN_STOP_AFTER_LOST_NETWORK);
                    isNetWorkClose = true;
                }
            }
        }
    };

    /**
     * Needs API 21 and an earlier VPN consent, shown by prepare returning null; otherwise the
     * service stops and false is returned. The listed packages bypass the tunnel, or only this app
     * when the list is null. Any failure while building, such as an unknown package name, also
     * stops the service.
     */
    @SuppressLint("NewApi")
    boolean startBlockService(final String[] whiteList) {
        boolean status;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
            status = false;
        } else if (VpnService.prepare(this) != null) {
            stopSelf();
            status = false;
        } else {
            VpnService.Builder builder = new VpnService.Builder();
            try {
                if (whiteList != null)
                    for (String pkg : whiteList) {
                        builder.addDisallowedApplication(pkg);
                    }
                else
                    builder.addDisallowedApplication(getPackageName());

                builder.addAddress("172.31.254.254", 24);
                builder.addRoute("0.0.0.0", 0);

                blockTunnel(builder.establish());
                status = true;
            } catch (Throwable e) {
                e.printStackTrace();
                stopSelf();
                status = false;
            }
        }

        return status;
    }

    /**
     * On a pool thread, packets are read into a 4096-byte buffer and discarded until blockMode is
     * false or the read reports end of stream. The stream and descriptor are then closed. Because
     * read blocks, clearing blockMode takes effect only after the next packet arrives or the
     * stream ends.
     */
    void blockTunnel(final ParcelFileDescriptor parcelFileDescriptor) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                FileInputStream in = null;
                try {
                    in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    // drain and drop all packets while block mode is on
                    while (blockMode && in.read(buf) >= 0) ;
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        FileUtils.close(in);
                    }
                }

                try {
                    parcelFileDescriptor.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // stopSelf is posted to the handler instead of being called from the pool thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
            }
        });
    }

    private AppEventReceiver appEventReceiver;

    /**
     * Acts only within VPN_INSTALL_RECONNECT_INTERVAL of the last ad click. For an installed
     * package that has a launcher intent, it closes the VPN, opens that app and schedules
     * startVpnRunnable 10 s later.
     */
    private class AppEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (TextUtils.isEmpty(intent.getAction())
                    || System.currentTimeMillis() - VpnAgent.getInstance().getAdClickTime() > VPN_INSTALL_RECONNECT_INTERVAL) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                String dataString = intent.getDataString();
                if (!TextUtils.isEmpty(dataString)) {
                    VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_install");
                    // "package:" has 8 characters, so substring(8) leaves only the package name.
                    String packageName = dataString.substring(8);//package:com.test.ab
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);//跳转安装后的程序
                    if (launchIntent != null) {
                        close();
                        startActivity(launchIntent);//启动安装后的应用
                        handler.postDelayed(startVpnRunnable, 10 * 1000);//10s后再创建vpn
                        VpnAgent.getInstance().sendStat("vpn_6_install_reconnect_start");
                    }
                }
            }
        }
    }

    private void registerReStartReceiver() {
        if (appEventReceiver == null) {
            appEventReceiver = new AppEventReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addDataScheme("package");
            registerReceiver(appEventReceiver, intentFilter);
        }
    }

    private boolean isMaskGoogle() {
        String country = VpnUtils.getCountryCode(this);
        return !country.equals("CN") && !country.equals("IR");
    }

    /**
     * Logs the descriptor in debug mode, then lets VpnService route that socket outside the
     * tunnel.
     */
    @Override
    public boolean protect(int fd) {
        if (isDebug()) {
            Log.i(TAG, "Protecting fd out of VPN:" + fd);
        }

        return super.protect(fd);
    }

    /**
     * Synchronized because it is reached from the main thread, the start thread and the management
     * callbacks. In block mode it only clears the flag that ends the drain loop and stops the
     * service. Otherwise it resets connection state, disconnects the manager and posts any pending
     * stopped notification once. It also forgets the process thread without interrupting it,
     * unregisters both receivers and stops the service.
     */
    private synchronized void close() {
        if (blockMode) {
            blockMode = false;
            stopSelf();
        } else {
            _connected = false;
            notificationHelper.setDisplayBytecount(false);
            shuntTraffic = false;
            if (manager != null) {
                manager.disconnect();
                manager = null;
            }

            if (stoppedNotification != null) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                stoppedNotification = null;
            }

            synchronized (mProcessLock) {
                mProcessThread = null;
            }

            VpnNetworkChangedReceiver.unRegObserver(this, mNetworkChangeListener);
            unregisterAppEventReceiver();
            stopSelf();
        }
    }

    /**
     * Called by the system when the VPN permission is withdrawn. It tears down, reports the revoke
     * and stops the service.
     */
    @Override
    public void onRevoke() {
        close();
        VpnAgent.getInstance().sendStat("vpn_5_unactive_disconnect", "reason", "revoke");
        stopSelf();
    }

    /**
     * mStarting is volatile because it is set on the main thread and cleared on the start thread.
     * mProcessLock guards every read and write of mProcessThread.
     */
    private volatile boolean mStarting = false;
    private final Object mProcessLock = new Object();
    private Thread mProcessThread = null;

    /**
     * Pending tunnel configuration. The management thread fills it through addDNS, addRoute,
     * setLocalIP and the other setters, and openTun reads it and clears it after each tunnel is
     * built.
     */
    private final Vector<String> mDnslist = new Vector<String>();
    private final NetworkSpace mRoutes = new NetworkSpace();
    private final NetworkSpace mRoutesv6 = new NetworkSpace();

    /**
     * mLastTunCfg is the fingerprint of the last built tunnel, compared by getTunReopenStatus.
     * mRemoteGW holds the second argument of setLocalIP and lets addRoute include routes through
     * that gateway.
     */
    private String mLastTunCfg;
    private String mRemoteGW;

    /**
     * Local IP
     */
    private CIDRIP mLocalIP = null;
    private String mLocalIPv6 = null;
    private String mDomain = null;
    private int mMtu;

    public void addDNS(String dns) {
        mDnslist.add(dns);
    }

    /**
     * Only the first domain is kept until openTun clears it.
     */
    public void setDomain(String domain) {
        if (mDomain == null) {
            mDomain = domain;
        }
    }

    /**
     * Always added as an included route; setLocalIP uses it for the local subnet.
     */
    public void addRoute(CIDRIP route) {
        mRoutes.addIP(route, true);
    }

    public void addRoute(String dest, String mask, String gateway, String device) {
        CIDRIP route = new CIDRIP(dest, mask);
        boolean include = isAndroidTunDevice(device);
        NetworkSpace.ipAddress gatewayIP = new NetworkSpace.ipAddress(new CIDRIP(gateway, 32), false);

        if (mLocalIP != null) {
            if (!include) {
                NetworkSpace.ipAddress localNet = new NetworkSpace.ipAddress(mLocalIP, true);
                if (localNet.containsNet(gatewayIP))
                    include = true;
            }
            if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(mRemoteGW)))
                include = true;

            mRoutes.addIP(route, include);
        }
    }

    /**
     * The network must have the form address/prefix. An address that cannot be resolved is dropped
     * without a trace.
     */
    public void addRoutev6(String network, String device) {
        String[] v6parts = network.split("/");
        boolean included = isAndroidTunDevice(device);

        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(v6parts[0])[0];
            int prefixlen = Integer.parseInt(v6parts[1]);

            mRoutesv6.addIPv6(ip, prefixlen, included);
        } catch (UnknownHostException e) {
        }
    }

    /**
     * Also adds the local subnet as a route on API 21 and later. mRemoteGW is cleared first and
     * set again at the end.
     */
    public void setLocalIP(String local, String netmask, int mtu, String mode) {
        mLocalIP = new CIDRIP(local, netmask);
        mMtu = mtu;
        mRemoteGW = null;

        // When the prefix from the second argument comes out as 32 but that argument is not the
        // all-ones mask, it is compared below as a peer address.
        long ip = CIDRIP.getInt(netmask);

        if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
            // widen the prefix when the peer address lies in the same /30 (net30) or /31 subnet
            int prefixLen;
            long subnetMask;
            if ("net30".equals(mode)) {
                prefixLen = 30;
                subnetMask = ~0x3L;
            } else {
                subnetMask = ~0x1L;
                prefixLen = 31;
            }

            if ((ip & subnetMask) == (subnetMask & mLocalIP.getInt())) {
                mLocalIP.len = prefixLen;
            } else {
                mLocalIP.len = 32;
            }
        }

        // Only a prefix of /31 or wider on API 21 and later is added, as its normalised network.
        if (mLocalIP.len <= 31 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CIDRIP route = new CIDRIP(mLocalIP.mIp, mLocalIP.len);
            route.normalise();
            addRoute(route);
        }

        // Kept so that later addRoute calls include routes whose gateway equals this value.
        mRemoteGW = netmask;
    }

    /**
     * Treats "(null)", "vpnservice-tun" and any name starting with tun as the tunnel device.
     */
    private boolean isAndroidTunDevice(String device) {
        return device != null && (device.startsWith("tun") || "(null)".equals(device) || "vpnservice-tun".equals(device));
    }

    public void setLocalIPv6(String localipv6) {
        mLocalIPv6 = localipv6;
    }

    /**
     * getIfconfig is read as flat triples of interface, address and mask. Each other interface's
     * network is added as an excluded route, so it stays outside the tunnel. Loopback, tun*,
     * rmnet* and the tunnel's own address are skipped, and nothing is added below API 19. mLocalIP
     * must be set, which openTun checks.
     */
    private void addLocalNetworksToRoutes() {
        String[] localRoutes = NativeUtils.getIfconfig();
        for (int i = 0; i < localRoutes.length; i += 3) {
            String iface = localRoutes[i];
            String ip = localRoutes[i + 1];
            String mask = localRoutes[i + 2];

            if (iface == null)
                continue;

            if (iface.equals("lo"))
                continue;

            if (iface.startsWith("tun") || iface.startsWith("rmnet"))
                continue;

            if (ip == null || mask == null) {
                continue;
            }
            if (ip.equals(mLocalIP.mIp))
                continue;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mRoutes.addIP(new CIDRIP(ip, mask), false);
            }
        }
    }

    /**
     * Returns null when no address was set, when an address is rejected, or when establish fails.
     * Once the builder is filled, the config fingerprint is saved and all pending state is reset,
     * whether or not establish then succeeds.
     */
    public ParcelFileDescriptor openTun() {
        VpnService.Builder builder = new VpnService.Builder();

        if (mLocalIP == null && mLocalIPv6 == null) {
            return null;
        }

        if (mLocalIP != null) {
            addLocalNetworksToRoutes();
            try {
                builder.addAddress(mLocalIP.mIp, mLocalIP.len);
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }

        if (mLocalIPv6 != null) {
            String[] ipv6parts = mLocalIPv6.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }

        // A rejected DNS address is skipped; the remaining servers are still added.
        for (String dns : mDnslist) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException iae) {
            }
        }

        // On KitKat releases before 4.4.3 an MTU below 1280 is raised to 1280
        String release = Build.VERSION.RELEASE;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && !release.startsWith("4.4.3")
                && !release.startsWith("4.4.4")
                && !release.startsWith("4.4.5")
                && !release.startsWith("4.4.6")
                && mMtu < 1280) {
            // On a KitKat 4.4.2 device, for example, an MTU of 1200 becomes 1280.
            builder.setMtu(1280);
        } else {
            builder.setMtu(mMtu);
        }

        Collection<NetworkSpace.ipAddress> positiveIPv4Routes = mRoutes.getPositiveIPList();
        Collection<NetworkSpace.ipAddress> positiveIPv6Routes = mRoutesv6.getPositiveIPList();


        // On this device brand with API 21 or later, the first DNS server is added as a /32 route
        // when no included route covers it, so that server is reached through the tunnel.
        if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mDnslist.size() >= 1) {
            // Check if the first DNS Server is in the routed range
            boolean dnsIncluded = false;
            try {
                NetworkSpace.ipAddress dnsServer = new NetworkSpace.ipAddress(new CIDRIP(mDnslist.get(0), 32), true);

                for (NetworkSpace.ipAddress route : positiveIPv4Routes) {
                    if (route.containsNet(dnsServer))
                        dnsIncluded = true;
                }
                if (!dnsIncluded)
                    positiveIPv4Routes.add(dnsServer);

            } catch (Exception e) {
            }
        }

        NetworkSpace.ipAddress multicastRange = new NetworkSpace.ipAddress(new CIDRIP("224.0.0.0", 3), true);
        for (NetworkSpace.ipAddress route : positiveIPv4Routes) {
            try {
                // Multicast routes are not routed through the VPN
                if (!multicastRange.containsNet(route))
                    builder.addRoute(route.getIPv4Address(), route.networkMask);
            } catch (IllegalArgumentException ia) {
            }
        }

        for (NetworkSpace.ipAddress route6 : positiveIPv6Routes) {
            try {
                builder.addRoute(route6.getIPv6Address(), route6.networkMask);
            } catch (IllegalArgumentException ia) {
            }
        }

        if (mDomain != null) {
            builder.addSearchDomain(mDomain);
        }

        // isShuntGoogle decides whether ad apps are excluded. When anything was excluded, the
        // install receiver is registered so a newly installed app can start the reconnect flow.
        setShuntApps(builder, getPackageName(), isShuntGoogle());
        if (shuntTraffic) {
            registerAppEventReceiver();
        }
        // The session name includes the local addresses when an IPv4 address is set, and the IPv6
        // address too when present.
        String sessionName = vpnSessionName;
        if (mLocalIP != null) {
            if (mLocalIPv6 != null) {
                sessionName = getString(R.string.session_ipv6string, vpnSessionName, mLocalIP, mLocalIPv6);
            } else {
                sessionName = getString(R.string.session_ipv4string, vpnSessionName, mLocalIP);
            }
        }
        builder.setSession(sessionName);

        // Taken before the reset below, so getTunReopenStatus can compare the next pushed
        // configuration with this one.
        mLastTunCfg = getTunConfigString();

        // Reset information
        mDnslist.clear();
        mRoutes.clear();
        mRoutesv6.clear();
        mLocalIP = null;
        mLocalIPv6 = null;
        mDomain = null;

        if (_configIntent != null) {
            builder.setConfigureIntent(_configIntent);
        }

        ParcelFileDescriptor pfd = null;
        try {
            pfd = builder.establish();
            // A null from establish is turned into an exception, so the catch handles every
            // failure by returning null.
            if (pfd == null) {
                throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
            }
        } catch (Exception e) {
            // establishing failed, no tunnel is returned
            pfd = null;
        }

        return pfd;
    }

    /**
     * Flattens the pending state into one string. Equal addresses, routes, DNS, domain and MTU
     * give equal strings.
     */
    private String getTunConfigString() {
        String cfg = "TUNCFG UNQIUE STRING ips:";

        if (mLocalIP != null) cfg += mLocalIP.toString();
        if (mLocalIPv6 != null) cfg += mLocalIPv6;

        cfg += "routes: "
                + TextUtils.join("|", mRoutes.getNetworks(true));
        cfg += TextUtils.join("|", mRoutesv6.getNetworks(true));
        cfg += "excl. routes:"
                + TextUtils.join("|", mRoutes.getNetworks(false));
        cfg += TextUtils.join("|", mRoutesv6.getNetworks(false));
        cfg += "dns: "
                + TextUtils.join("|", mDnslist);
        cfg += "domain: " + mDomain;
        cfg += "mtu: " + mMtu;
        return cfg;
    }

    /**
     * Returns "NOACTION" when the pending configuration matches the last tunnel. Otherwise KitKat
     * builds older than 4.4.3 get "OPEN_AFTER_CLOSE" and every other build gets
     * "OPEN_BEFORE_CLOSE".
     */
    public String getTunReopenStatus() {
        String currentConfiguration = getTunConfigString();
        if (currentConfiguration.equals(mLastTunCfg)) {
            return "NOACTION";
        } else {
            String release = Build.VERSION.RELEASE;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                    && !release.startsWith("4.4.3")
                    && !release.startsWith("4.4.4")
                    && !release.startsWith("4.4.5")
                    && !release.startsWith("4.4.6")) {
                return "OPEN_AFTER_CLOSE";
            } else {
                return "OPEN_BEFORE_CLOSE";
            }
        }
    }

    /**
     * Registers at most once per tunnel. close unregisters the receiver and sets it to null, so
     * the next tunnel can register again.
     */
    private void registerAppEventReceiver() {
        if (appEventReceiver == null) {
            appEventReceiver = new AppEventReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addDataScheme("package");
            registerReceiver(appEventReceiver, intentFilter);
        }
    }

    private void unregisterAppEventReceiver() {
        if (appEventReceiver != null) {
            unregisterReceiver(appEventReceiver);
            appEventReceiver = null;
        }
    }

    /**
     * Returns true by default and false for the country codes CN and IR. When the code is empty,
     * the locale decides: on API 24 and later the first locale of the default list is used, so
     * zh_TW gives false and en_US gives true.
     */
    private boolean isShuntGoogle() {
        String country = VpnUtils.getCountryCode(this);
        boolean shunt = true;
        if (country.equals("CN") || country.equals("IR")) {
            shunt = false;
        } else if ("".equals(country)) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleList.getDefault().get(0);
            } else {
                //noinspection deprecation
                locale = Locale.getDefault();
            }
            String language = locale.getLanguage();
            String currentCountry = locale.getCountry();
            if (("zh".equalsIgnoreCase(language) && !currentCountry.equalsIgnoreCase("CN")) || "IR".equalsIgnoreCase(language)) {
                shunt = false;
            }
        }
        return shunt;
    }

    /**
     * Set by setShuntApps while a tunnel is built and cleared by close.
     */
    public boolean isShuntTraffic() {
        return shuntTraffic;
    }
}
