/*
 * Reads the device's network interfaces through java.net and returns each IPv4 address with a
 * netmask built from its prefix length. The result uses the (ip, netmask) form the CIDRIP
 * constructor takes. An error ends the scan and returns what was gathered so far, possibly
 * nothing.
 */
package co.mellevel.lib.openvpn;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NativeUtils {

    /**
     * The IPv4 addresses of the interfaces that are up, as a flat array of (interface, ip, netmask)
     * triples.
     */
    public static String[] getIfconfig() {
        List<String> ifconfig = new ArrayList<>();
        try {
            // getNetworkInterfaces may return null, which makes Collections.list throw the
            // NullPointerException caught below.
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp()) {
                    continue;
                }
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        // Prefix 24 gives 0xFFFFFF00, printed as 255.255.255.0. Prefix 0 shifts by
                        // 32 and masks to 0.
                        long mask = (0xffffffffL << (32 - address.getNetworkPrefixLength())) & 0xffffffffL;
                        ifconfig.add(iface.getName());
                        ifconfig.add(address.getAddress().getHostAddress());
                        ifconfig.add(String.format(Locale.US, "%d.%d.%d.%d", (mask >> 24) & 0xff, (mask >> 16) & 0xff,
                                (mask >> 8) & 0xff, mask & 0xff));
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interface list: nothing to exclude
        }
        return ifconfig.toArray(new String[0]);
    }
}
