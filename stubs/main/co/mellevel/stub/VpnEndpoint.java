/*
 * Stand-in for the VPN servers of the server list (servers.json lists 127.0.0.1/localhost on the
 * ports below): a TCP server on 127.0.0.1 that the openvpn stand-in process connects to. It checks
 * the VPN account against the users ApiServer issued, pushes the tunnel configuration as an
 * OpenVPN server's PUSH_REPLY would, and then answers the client's pings.
 * Lines: client "AUTH <user> <password>", server "AUTH_FAILED" (then closes) or "PUSH_REPLY,...";
 * then client "PING <n>", server "PONG <n>".
 */
package co.mellevel.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class VpnEndpoint {
    public static final int[] PORTS = {11194, 11195};

    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static final List<Socket> clients = new ArrayList<>();
    private static int nextHost;

    public static synchronized void start() throws IOException {
        if (!listeners.isEmpty()) {
            return;
        }
        for (int port : PORTS) {
            final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            listeners.add(listener);
            daemon(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            final Socket client = listener.accept();
                            synchronized (VpnEndpoint.class) {
                                clients.add(client);
                            }
                            daemon(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            });
                        }
                    } catch (IOException closed) {
                        // stopped
                    }
                }
            });
        }
    }

    /**
     * Closes the listeners and drops the connected clients.
     */
    public static synchronized void stop() {
        for (ServerSocket listener : listeners) {
            close(listener);
        }
        for (Socket client : clients) {
            close(client);
        }
        listeners.clear();
        clients.clear();
    }

    private static void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            OutputStream out = client.getOutputStream();
            String[] auth = String.valueOf(in.readLine()).split(" ");
            if (auth.length != 3 || !"AUTH".equals(auth[0]) || !ApiServer.isVpnAccount(auth[1], auth[2])) {
                out.write("AUTH_FAILED\n".getBytes("UTF-8"));
                return;
            }
            int host;
            synchronized (VpnEndpoint.class) {
                host = 2 + nextHost++ % 250;
            }
            String push = "PUSH_REPLY,route-gateway 10.8.0.1,topology subnet,ifconfig 10.8.0." + host
                    + " 255.255.255.0,dhcp-option DNS 10.8.0.1,redirect-gateway def1\n";
            out.write(push.getBytes("UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("PING")) {
                    out.write(("PONG" + line.substring(4) + "\n").getBytes("UTF-8"));
                }
            }
        } catch (IOException e) {
            // the client went away or the endpoint stopped
        } finally {
            close(client);
            synchronized (VpnEndpoint.class) {
                clients.remove(client);
            }
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "VpnEndpoint");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
