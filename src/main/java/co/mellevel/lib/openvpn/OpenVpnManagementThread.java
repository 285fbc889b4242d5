/*
 * openManagementInterface must be called first to bind the listening socket; run then accepts
 * openvpn's single connection, reads text lines and any descriptors sent with them, and handles
 * each line. Commands go back through managementCommand, which shares one lock with disconnect and
 * sendTunFD so writes from the reader thread and from a stopping caller never interleave. Status
 * changes reach the ManagementListener, ending with one final DISCONNECTED when openvpn exits or
 * the stream closes.
 */
package co.mellevel.lib.openvpn;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Log;

import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnStatus;
import co.mellevel.lib.utils.VpnUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The app's side of the openvpn management interface: it listens on the unix socket that
 * client.conf names ("management <path> unix"), openvpn connects to it ("management-client"), and
 * the lines openvpn sends are turned into service calls and status reports.
 */
public class OpenVpnManagementThread implements Runnable {

    public interface ManagementListener {
        void onStatus(int status);

        void onError(int code, String msg);
    }

    /**
     * The activate-status step VpnAgent takes as an authorization failure.
     */
    private static final int STEP_AUTH_FAILED = 20;

    private final OpenVpnService mOpenVPNService;
    private final ManagementListener mListener;
    /**
     * The bound socket whose descriptor backs mServerSocket; run closes it last.
     */
    private LocalSocket mServerSocketLocal;
    private LocalServerSocket mServerSocket;
    /**
     * The accepted connection. It stays null until openvpn connects, and until then
     * managementCommand returns false.
     */
    private LocalSocket mSocket;
    /**
     * Set by disconnect; if set before a connection arrives, run disconnects as soon as it accepts
     * one.
     */
    private boolean mStopping;
    /**
     * Descriptors received with the data, used oldest first by PROTECTFD requests.
     */
    private final LinkedList<FileDescriptor> mFDList = new LinkedList<>();
    /**
     * Volatile because getStatus and wouldReconect are called from other threads.
     */
    private volatile int mStatus = VpnStatus.DISCONNECTED;
    /**
     * Latched by the first DISCONNECTED; after that, setStatus ignores every change.
     */
    private boolean mEnded;

    public OpenVpnManagementThread(OpenVpnService service, ManagementListener listener) {
        mOpenVPNService = service;
        mListener = listener;
    }

    /**
     * Binds the socket named in client.conf; false when there is none or it can't be bound.
     */
    public boolean openManagementInterface() {
        try {
            String socketName = null;
            String config = FileUtils.readFile(new File(mOpenVPNService.getCacheDir(), OpenVpnService.CLIENT_CONFIG_FILE).getPath(), "UTF-8");
            // The last line of the form "management NAME unix" wins; NAME is used as a filesystem
            // socket path.
            for (String line : config.split("\r?\n")) {
                String[] words = line.trim().split("\\s+");
                if (words.length >= 3 && words[0].equals("management") && words[2].equals("unix")) {
                    socketName = words[1];
                }
            }
            if (socketName == null) {
                Log.e(OpenVpnService.TAG, "client.conf names no management socket");
                return false;
            }
            mServerSocketLocal = new LocalSocket();
            mServerSocketLocal.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            // The server socket wraps the already-bound descriptor instead of binding a second
            // time.
            mServerSocket = new LocalServerSocket(mServerSocketLocal.getFileDescriptor());
            return true;
        } catch (IOException e) {
            Log.e(OpenVpnService.TAG, "Cannot open the management interface: " + e.getMessage());
            close(mServerSocketLocal);
            return false;
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        String pendingInput = "";
        try {
            LocalSocket socket = mServerSocket.accept();
            // The socket is stored and mStopping checked under the lock disconnect holds, so a
            // stop requested while accept was waiting is not lost.
            synchronized (this) {
                mSocket = socket;
                if (mStopping) {
                    disconnect();
                }
            }
            // Only one client is served, so the listener is closed once openvpn is connected.
            close(mServerSocket);
            InputStream instream = socket.getInputStream();
            int numbytesread;
            while ((numbytesread = instream.read(buffer)) != -1) {
                // Descriptors are collected after every read, since they arrive with the bytes of
                // the matching message.
                FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                if (fds != null) {
                    Collections.addAll(mFDList, fds);
                }
                // A chunk may end in the middle of a line; the unfinished tail is kept and joined
                // with the next chunk.
                pendingInput = processInput(pendingInput + new String(buffer, 0, numbytesread, "UTF-8"));
            }
        } catch (IOException e) {
            if (OpenVpnService.isDebug()) {
                Log.i(OpenVpnService.TAG, "Management interface closed: " + e.getMessage());
            }
        }
        close(mSocket);
        close(mServerSocket);
        close(mServerSocketLocal);
        // Reports the final DISCONNECTED, or nothing if EXITING already reported it.
        setStatus(VpnStatus.DISCONNECTED);
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean wouldReconect() {
        return mStatus == VpnStatus.RECONNECTING;
    }

    /**
     * Asks openvpn to exit and closes the interface; true if the request was sent.
     */
    public synchronized boolean disconnect() {
        // Set first, so that when no connection exists yet, run disconnects after accepting. In
        // that case the command cannot be sent and this returns false.
        mStopping = true;
        boolean sent = managementCommand("signal SIGINT\n");
        close(mSocket);
        close(mServerSocket);
        return sent;
    }

    private synchronized boolean managementCommand(String cmd) {
        if (mSocket == null) {
            return false;
        }
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(cmd.getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles the complete lines and returns the unfinished rest.
     */
    private String processInput(String pendingInput) {
        int end;
        // Example: ">HOLD:Waiting\n>STA" handles ">HOLD:Waiting" and returns ">STA".
        while ((end = pendingInput.indexOf('\n')) >= 0) {
            processCommand(pendingInput.substring(0, end).trim());
            pendingInput = pendingInput.substring(end + 1);
        }
        return pendingInput;
    }

    private void processCommand(String command) {
        if (OpenVpnService.isDebug()) {
            Log.d(OpenVpnService.TAG, command);
        }
        // Lines without a leading ">" or a colon, such as replies to commands, are only logged.
        if (!command.startsWith(">") || !command.contains(":")) {
            return;
        }
        String[] parts = command.split(":", 2);
        String argument = parts[1];
        // The name between ">" and the first colon chooses the handler; the rest after that colon
        // is the argument.
        switch (parts[0].substring(1)) {
            // openvpn waits here until released. State reports and byte counts every 2 seconds are
            // requested before the release, so none are missed.
            case "HOLD":
                setStatus(VpnStatus.STARTING);
                managementCommand("state on\n");
                managementCommand("bytecount 2\n");
                managementCommand("hold release\n");
                break;
            case "PASSWORD":
                processPWCommand(argument);
                break;
            case "STATE":
                processState(argument);
                break;
            case "BYTECOUNT":
                processByteCount(argument);
                break;
            case "NEED-OK":
                processNeedCommand(argument);
                break;
            default:
                // INFO, LOG, FATAL: nothing to do
        }
    }

    private void processPWCommand(String argument) {
        // Broadcast as step 20 on the activate-status action; no credentials are sent again.
        if (argument.startsWith("Verification Failed")) {
            Intent intent = new Intent(VpnHelper.getActivateStatusAction());
            intent.putExtra("step", STEP_AUTH_FAILED);
            mOpenVPNService.sendBroadcast(intent);
        } else if (argument.startsWith("Need 'Auth'")) {
            // Credentials are quoted and escaped, so a value like a"b is sent as "a\"b".
            managementCommand("username 'Auth' " + escape(VpnUtils.getVpnAccount()) + "\n");
            managementCommand("password 'Auth' " + escape(VpnUtils.getVpnPassword()) + "\n");
        }
    }

    /**
     * ">STATE:time,NAME,..." mapped to the VpnStatus codes.
     */
    private void processState(String argument) {
        String[] fields = argument.split(",");
        if (fields.length < 2) {
            return;
        }
        // fields[1] is the state name; states not listed leave the status as it is.
        switch (fields[1]) {
            case "CONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                setStatus(VpnStatus.CONNECTING);
                break;
            case "WAIT":
                setStatus(VpnStatus.WAIT);
                break;
            case "AUTH":
                setStatus(VpnStatus.AUTHING);
                break;
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                setStatus(VpnStatus.SETTING);
                break;
            case "CONNECTED":
                setStatus(VpnStatus.CONNECTED);
                break;
            case "RECONNECTING":
                setStatus(VpnStatus.RECONNECTING);
                break;
            case "EXITING":
                setStatus(VpnStatus.DISCONNECTED);
                break;
            default:
        }
    }

    /**
     * ">BYTECOUNT:in,out": totals for the notification and the traffic broadcast.
     */
    private void processByteCount(String argument) {
        String[] counts = argument.split(",");
        // Expects two comma-separated numbers: the first is bytes in, the second bytes out.
        long in = Long.parseLong(counts[0].trim());
        long out = Long.parseLong(counts[1].trim());
        VpnStatus.updateByteCount(in, out);
        Intent intent = new Intent(VpnHelper.getVpnTrafficBroadcastAction());
        intent.putExtra("sent", out);
        intent.putExtra("recv", in);
        mOpenVPNService.sendBroadcast(intent);
    }

    /**
     * ">NEED-OK:Need 'NAME' confirmation MSG:extra": the tunnel settings openvpn hands over.
     */
    private void processNeedCommand(String argument) {
        // Example: "Need 'IFCONFIG' ... MSG:ip mask 1500 mode" gives needed "IFCONFIG" and extra
        // "ip mask 1500 mode". From that, setLocalIP gets the first, second and fourth words and
        // the third parsed as an int.
        int p1 = argument.indexOf('\'');
        int p2 = argument.indexOf('\'', p1 + 1);
        String needed = argument.substring(p1 + 1, p2);
        int msgIndex = argument.indexOf("MSG:");
        String extra = msgIndex < 0 ? "" : argument.substring(msgIndex + 4);
        String[] words = extra.split(" ");
        String status = "ok";
        switch (needed) {
            case "PROTECTFD":
                // Takes the oldest received descriptor. If none is queued, protecting is skipped
                // but "ok" is still answered.
                protectFileDescriptor(mFDList.pollFirst());
                break;
            case "DNSSERVER":
            case "DNS6SERVER":
                mOpenVPNService.addDNS(extra);
                break;
            case "DNSDOMAIN":
                mOpenVPNService.setDomain(extra);
                break;
            case "ROUTE":
                // With five words, the fifth is passed as the last argument; with three or four,
                // null is passed.
                if (words.length == 5) {
                    mOpenVPNService.addRoute(words[0], words[1], words[2], words[4]);
                } else if (words.length >= 3) {
                    mOpenVPNService.addRoute(words[0], words[1], words[2], null);
                }
                break;
            case "ROUTE6":
                mOpenVPNService.addRoutev6(words[0], words.length > 1 ? words[1] : null);
                break;
            case "IFCONFIG":
                mOpenVPNService.setLocalIP(words[0], words[1], Integer.parseInt(words[2]), words[3]);
                break;
            case "IFCONFIG6":
                mOpenVPNService.setLocalIPv6(extra);
                break;
            case "PERSIST_TUN_ACTION":
                // The answer is the status the service returns rather than "ok".
                status = mOpenVPNService.getTunReopenStatus();
                break;
            case "OPENTUN":
                // sendTunFD has already sent its own needok with the descriptor, so returning here
                // avoids a second reply; if it fails, "cancel" is answered.
                if (sendTunFD(needed, extra)) {
                    return;
                }
                status = "cancel";
                break;
            default:
                // Unknown requests get no answer at all.
                Log.e(OpenVpnService.TAG, "Unknown needok command " + argument);
                return;
        }
        managementCommand(String.format(Locale.US, "needok '%s' %s\n", needed, status));
    }

    /**
     * Sends the tun descriptor with the answer; false when there is none.
     */
    private boolean sendTunFD(String needed, String extra) {
        if (!extra.equals("tun")) {
            Log.e(OpenVpnService.TAG, "Device type " + extra + " requested, only tun is possible");
            return false;
        }
        ParcelFileDescriptor pfd = mOpenVPNService.openTun();
        if (pfd == null) {
            return false;
        }
        synchronized (this) {
            // The descriptor is attached to the next write, so it travels with this needok reply.
            // It is cleared afterwards so later commands do not carry it. The lock keeps any other
            // command from being written in between.
            mSocket.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
            managementCommand(String.format(Locale.US, "needok '%s' ok\n", needed));
            mSocket.setFileDescriptorsForSend(null);
        }
        // openvpn received its own copy of the descriptor, so the local one is closed.
        close(pfd);
        return true;
    }

    /**
     * Keeps openvpn's own socket out of the tunnel, then closes the copy received here.
     */
    private void protectFileDescriptor(FileDescriptor fd) {
        if (fd == null) {
            return;
        }
        try {
            // Protection is applied through a duplicate, which is closed afterwards. The received
            // descriptor itself is closed only on API 21 and later, because Os.close does not
            // exist before that.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
            if (!mOpenVPNService.protect(pfd.getFd())) {
                Log.w(OpenVpnService.TAG, "Could not protect VPN socket");
            }
            pfd.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Os.close(fd);
            }
        } catch (Exception e) {
            Log.w(OpenVpnService.TAG, "Could not protect VPN socket: " + e.getMessage());
        }
    }

    /**
     * Reports each change once; the final 0 (exit or closed interface) only once.
     */
    private void setStatus(int status) {
        // Repeats are dropped: CONNECTED twice is reported once. The initial DISCONNECTED value
        // does not block the first real DISCONNECTED; after that, mEnded blocks everything.
        if (mEnded || (status == mStatus && status != VpnStatus.DISCONNECTED)) {
            return;
        }
        mEnded = status == VpnStatus.DISCONNECTED;
        mStatus = status;
        mListener.onStatus(status);
    }

    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Close failures are ignored, so cleanup of the other sockets continues.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
