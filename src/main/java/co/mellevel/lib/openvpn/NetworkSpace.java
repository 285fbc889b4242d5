/*
 * Collects IPv4 and IPv6 networks marked included or excluded and works out which included pieces
 * to route. Each included network is halved repeatedly until no excluded network lies inside any
 * remaining piece. Addresses are BigIntegers, so IPv4 and IPv6 use the same arithmetic, with
 * bits() giving the width. Nothing is sorted or deduplicated; networks keep the order they were
 * added in.
 */
package co.mellevel.lib.openvpn;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The networks pushed for the tunnel, each included (routed through the VPN) or excluded. The
 * most specific network decides for an address, so getPositiveIPList splits an included network
 * around the excluded ones inside it.
 */
public class NetworkSpace {

    public static class ipAddress {
        private final BigInteger netAddress;
        public int networkMask;
        private final boolean included;
        private final boolean isV4;

        public ipAddress(CIDRIP ip, boolean include) {
            this(BigInteger.valueOf(ip.getInt()), ip.len, include, true);
        }

        ipAddress(Inet6Address address, int mask, boolean include) {
            this(new BigInteger(1, address.getAddress()), mask, include, false);
        }

        private ipAddress(BigInteger address, int mask, boolean include, boolean v4) {
            networkMask = mask;
            included = include;
            isV4 = v4;
            int hostBits = bits() - mask;
            netAddress = address.shiftRight(hostBits).shiftLeft(hostBits);
        }

        private int bits() {
            return isV4 ? 32 : 128;
        }

        /**
         * Whether network lies inside this one (or is the same).
         */
        public boolean containsNet(ipAddress network) {
            // A shorter prefix means a larger network, which cannot lie inside this one; IPv4 and
            // IPv6 never contain each other.
            if (isV4 != network.isV4 || network.networkMask < networkMask) {
                return false;
            }
            int hostBits = bits() - networkMask;
            // Equal when the top networkMask bits of both addresses match.
            return network.netAddress.shiftRight(hostBits).equals(netAddress.shiftRight(hostBits));
        }

        private ipAddress[] split() {
            ipAddress first = new ipAddress(netAddress, networkMask + 1, included, isV4);
            ipAddress second = new ipAddress(netAddress.setBit(bits() - networkMask - 1), networkMask + 1, included, isV4);
            return new ipAddress[]{first, second};
        }

        public String getIPv4Address() {
            long ip = netAddress.longValue();
            return String.format(Locale.US, "%d.%d.%d.%d", (ip >> 24) & 0xff, (ip >> 16) & 0xff, (ip >> 8) & 0xff, ip & 0xff);
        }

        public String getIPv6Address() {
            StringBuilder address = new StringBuilder();
            for (int group = 7; group >= 0; group--) {
                // Prints all eight groups in hex with leading zeros dropped and no "::"
                // shortening.
                address.append(Integer.toHexString(netAddress.shiftRight(group * 16).intValue() & 0xffff));
                if (group > 0) {
                    address.append(':');
                }
            }
            return address.toString();
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
        }
    }

    private final List<ipAddress> mIpAddresses = new ArrayList<>();

    public void addIP(CIDRIP cidrIp, boolean include) {
        mIpAddresses.add(new ipAddress(cidrIp, include));
    }

    public void addIPv6(Inet6Address address, int mask, boolean included) {
        mIpAddresses.add(new ipAddress(address, mask, included));
    }

    public void clear() {
        mIpAddresses.clear();
    }

    /**
     * The networks as added, included or excluded ones.
     */
    public Collection<ipAddress> getNetworks(boolean included) {
        List<ipAddress> networks = new ArrayList<>();
        for (ipAddress address : mIpAddresses) {
            if (address.included == included) {
                networks.add(address);
            }
        }
        return networks;
    }

    /**
     * The included networks less the excluded networks inside them, as a new list.
     */
    public Collection<ipAddress> getPositiveIPList() {
        List<ipAddress> positive = new ArrayList<>();
        for (ipAddress network : getNetworks(true)) {
            // The excluded list is rebuilt for each included network; the result is a fresh list,
            // and mIpAddresses is not changed.
            addPositive(network, getNetworks(false), positive);
        }
        return positive;
    }

    private static void addPositive(ipAddress network, Collection<ipAddress> excluded, List<ipAddress> positive) {
        for (ipAddress hole : excluded) {
            if (network.containsNet(hole)) {
                // An equal mask means this piece is exactly the excluded network, so it is dropped
                // without splitting.
                if (hole.networkMask > network.networkMask) {
                    for (ipAddress half : network.split()) {
                        addPositive(half, excluded, positive);
                    }
                }
                // Stops at the first hole found, because each half is checked again against every
                // excluded network.
                return;
            }
        }
        positive.add(network);
    }
}
