/*
 * Stand-in for the openvpn executable (OpenVPN 2.4 client with the Android management extensions)
 * that VPNLaunchHelper starts as "<executable> --config <cache>/client.conf". It reads the config,
 * connects to the management socket named there ("management <path> unix", "management-client"),
 * speaks the management protocol (HOLD, PASSWORD, STATE, NEED-OK, BYTECOUNT; commands "hold
 * release", "state on", "bytecount n", "username"/"password", "needok", "signal SIGINT") and makes
 * a real TCP connection to the "remote" host and port (the VpnEndpoint stand-in), which checks the
 * account and pushes the tunnel configuration. CONNECTED is reported only while that connection
 * stands. A refused connection restarts after "connect-retry" seconds (5) up to "connect-retry-max"
 * times (unlimited), as openvpn does. It sends no file descriptors (no PROTECTFD): JVM sockets carry
 * no SCM_RIGHTS. It exits on SIGINT, on an auth failure, a cancelled OPENTUN, or when the
 * management connection closes.
 */
package co.mellevel.stub.openvpn;

import co.mellevel.stub.UnixSockets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVpnProcess {
    private static final Pattern COMMAND = Pattern.compile("(username|password|needok) '([^']*)' (.*)");

    private final Map<String, String[]> options = new HashMap<>();
    private final Map<String, String> answers = new HashMap<>();
    private OutputStream management;
    private volatile boolean stopped;
    private boolean holdReleased;
    private int bytecountInterval;
    private volatile Socket remote;
    private long bytesIn;
    private long bytesOut;

    public static void main(String[] args) throws Exception {
        String config = null;
        // Every argument other than --config and its value is ignored here, although openvpn also
        // accepts any config option on its command line.
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--config".equals(args[i])) {
                config = args[i + 1];
            }
        }
        if (config == null) {
            System.err.println("Options error: no --config given");
            System.exit(1);
        }
        System.exit(new OpenVpnProcess(new File(config)).run());
    }

    OpenVpnProcess(File config) throws IOException {
        for (String line : new String(Files.readAllBytes(config.toPath()), "UTF-8").split("\r?\n")) {
            // Lines are split on whitespace only, so quoted or escaped arguments and inline blocks
            // such as <ca>, which openvpn parses, are not understood here.
            String[] words = line.trim().split("\\s+");
            if (!words[0].isEmpty() && !words[0].startsWith("#") && !words[0].startsWith(";")) {
                // A repeated option replaces the earlier one, so only the last remote line is
                // used; openvpn keeps every remote entry and tries them in turn.
                options.put(words[0], words);
            }
        }
    }

    int run() throws Exception {
        String[] mgmt = options.get("management");
        String[] remoteOption = options.get("remote");
        // Only a unix-socket management interface is accepted here; openvpn also takes an IP
        // address and TCP port.
        if (mgmt == null || mgmt.length < 3 || !"unix".equals(mgmt[2]) || remoteOption == null || remoteOption.length < 3) {
            System.err.println("Options error: need 'management <path> unix' and 'remote <host> <port>'");
            return 1;
        }
        final SocketChannel channel = UnixSockets.connect(mgmt[1]);
        management = UnixSockets.out(channel);
        Thread commands = new Thread(new Runnable() {
            @Override
            public void run() {
                readCommands(channel);
            }
        });
        commands.setDaemon(true);
        commands.start();

        send(">INFO:OpenVPN Management Interface Version 1 -- type 'help' for more info");
        if (options.containsKey("management-hold")) {
            send(">HOLD:Waiting for hold release:0");
            synchronized (this) {
                while (!holdReleased && !stopped) {
                    wait();
                }
            }
        }
        String reason = connectLoop(remoteOption[1], Integer.parseInt(remoteOption[2]));
        state("EXITING", reason, "");
        channel.close();
        return "SIGINT".equals(reason) ? 0 : 1;
    }

    /**
     * Returns the exit reason.
     */
    private String connectLoop(String host, int port) throws Exception {
        int retryMax = intOption("connect-retry-max", 0);
        int failures = 0;
        String user = null;
        String password = null;
        while (!stopped) {
            state("CONNECTING", "", "");
            if (options.containsKey("auth-user-pass") && (user == null || options.containsKey("auth-nocache"))) {
                synchronized (this) {
                    answers.remove("username Auth");
                    answers.remove("password Auth");
                    send(">PASSWORD:Need 'Auth' username/password");
                    user = await("username Auth");
                    password = await("password Auth");
                }
                if (stopped) {
                    break;
                }
            }
            state("TCP_CONNECT", "", "");
            Socket socket = new Socket();
            try {
                // The connect timeout is fixed at 5 seconds here; openvpn takes it from
                // connect-timeout, which defaults to 120 seconds.
                socket.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException e) {
                socket.close();
                System.out.println("TCP: connect to " + host + ":" + port + " failed: " + e.getMessage());
                if (retryMax > 0 && ++failures >= retryMax) {
                    return "connection-failed";
                }
                state("RECONNECTING", "connection-failed", "");
                pause(intOption("connect-retry", 5) * 1000L);
                continue;
            }
            remote = socket;
            String reason = session(socket, host, port, user, password);
            socket.close();
            remote = null;
            if (reason != null) {
                return reason;
            }
            failures = 0;
            if (!stopped) {
                state("RECONNECTING", "connection-reset", "");
            }
        }
        return "SIGINT";
    }

    /**
     * One connection to the endpoint: null when it broke (restart), else the exit reason.
     */
    private String session(Socket socket, String host, int port, String user, String password) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        OutputStream out = socket.getOutputStream();
        try {
            state("WAIT", "", "");
            state("AUTH", "", "");
            write(out, "AUTH " + user + " " + password);
            String reply = read(in);
            if (reply == null || reply.startsWith("AUTH_FAILED")) {
                send(">PASSWORD:Verification Failed: 'Auth'");
                return "auth-failure";
            }
            state("GET_CONFIG", "", "");
            Map<String, String[]> push = new HashMap<>();
            for (String option : reply.split(",")) {
                String[] words = option.trim().split(" ");
                push.put(words[0], words);
            }
            String[] ifconfig = push.get("ifconfig");
            String gateway = push.containsKey("route-gateway") ? push.get("route-gateway")[1] : ifconfig[1];
            state("ASSIGN_IP", "", ifconfig[1]);
            String topology = push.containsKey("topology") ? push.get("topology")[1] : "net30";
            needOk("IFCONFIG", ifconfig[1] + " " + ifconfig[2] + " " + intOption("tun-mtu", 1500) + " " + topology);
            if (push.containsKey("redirect-gateway")) {
                needOk("ROUTE", "0.0.0.0 128.0.0.0 " + gateway);
                needOk("ROUTE", "128.0.0.0 128.0.0.0 " + gateway);
            }
            if (push.containsKey("dhcp-option") && "DNS".equals(push.get("dhcp-option")[1])) {
                needOk("DNSSERVER", push.get("dhcp-option")[2]);
            }
            needOk("PERSIST_TUN_ACTION", "");
            if (!"ok".equals(needOk("OPENTUN", "tun"))) {
                System.out.println("ERROR: Cannot open TUN");
                return stopped ? "SIGINT" : "tun-failed";
            }
            state("ADD_ROUTES", "", "");
            state("CONNECTED", "SUCCESS", ifconfig[1] + "," + socket.getInetAddress().getHostAddress() + "," + port);
            long lastCount = System.currentTimeMillis();
            // Pings go out once a second here, whatever the config's ping or keepalive options
            // say.
            for (int n = 1; !stopped; n++) {
                write(out, "PING " + n);
                if (read(in) == null) {
                    return null;
                }
                synchronized (this) {
                    if (bytecountInterval > 0 && System.currentTimeMillis() - lastCount >= bytecountInterval * 1000L) {
                        lastCount = System.currentTimeMillis();
                        send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
                    }
                }
                pause(1000);
            }
        } catch (IOException e) {
            if (!stopped) {
                return null;
            }
        }
        return "SIGINT";
    }

    private void readCommands(SocketChannel channel) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(UnixSockets.in(channel), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                Matcher m = COMMAND.matcher(line);
                synchronized (this) {
                    if (line.equals("hold release")) {
                        holdReleased = true;
                        send("SUCCESS: hold release succeeded");
                    } else if (line.equals("state on")) {
                        send("SUCCESS: real-time state notification set to ON");
                    } else if (line.startsWith("bytecount ")) {
                        bytecountInterval = Integer.parseInt(line.substring(10).trim());
                        send("SUCCESS: bytecount interval changed");
                    } else if (line.equals("signal SIGINT")) {
                        send("SUCCESS: signal SIGINT thrown");
                        stop();
                    } else if (m.matches()) {
                        answers.put(m.group(1) + " " + m.group(2), unquote(m.group(3)));
                        send("SUCCESS: '" + m.group(2) + "' " + m.group(1) + " entered");
                    } else {
                        send("ERROR: unknown command, enter 'help' for more options");
                    }
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the management client went away
        }
        synchronized (this) {
            stop();
        }
    }

    private synchronized void stop() {
        stopped = true;
        notifyAll();
        Socket socket = remote;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized String needOk(String name, String msg) throws Exception {
        answers.remove("needok " + name);
        send(">NEED-OK:Need '" + name + "' confirmation MSG:" + msg);
        return await("needok " + name);
    }

    private synchronized String await(String key) throws InterruptedException {
        while (!answers.containsKey(key) && !stopped) {
            wait();
        }
        return answers.get(key);
    }

    private synchronized void pause(long millis) throws InterruptedException {
        if (!stopped) {
            wait(millis);
        }
    }

    private void state(String name, String description, String addresses) throws IOException {
        send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + description + "," + addresses + ",,");
    }

    private synchronized void send(String line) {
        try {
            management.write((line + "\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            stopped = true;
        }
    }

    private void write(OutputStream out, String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes("UTF-8");
        out.write(bytes);
        synchronized (this) {
            bytesOut += bytes.length;
        }
    }

    private String read(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line != null) {
            synchronized (this) {
                // Counts only the characters of the endpoint's lines, plus one for the newline;
                // openvpn's counts cover tunnel traffic, and none passes here.
                bytesIn += line.length() + 1;
            }
        }
        return line;
    }

    private int intOption(String name, int def) {
        String[] words = options.get(name);
        return words == null || words.length < 2 ? def : Integer.parseInt(words[1]);
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return value;
    }
}
