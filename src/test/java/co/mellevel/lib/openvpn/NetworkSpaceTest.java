/*
 * Plain JUnit checks of NetworkSpace route computation and CIDRIP prefix lengths, with no Android
 * runtime. routed tests whether any positive route contains a host address given as a /32.
 */
package co.mellevel.lib.openvpn;

import org.junit.Test;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NetworkSpaceTest {

    /**
     * The routes openTun adds: the most specific network decides, so a local network excluded by
     * addLocalNetworksToRoutes is cut out of redirect-gateway's halves, but a pushed route inside
     * an excluded network stays.
     */
    @Test
    public void positiveRoutesLeaveOutExcludedNetworksButKeepMoreSpecificIncludedOnes() {
        NetworkSpace routes = new NetworkSpace();
        routes.addIP(new CIDRIP("0.0.0.0", "128.0.0.0"), true);
        routes.addIP(new CIDRIP("128.0.0.0", "128.0.0.0"), true);
        routes.addIP(new CIDRIP("192.168.1.20", "255.255.255.0"), false);
        routes.addIP(new CIDRIP("10.0.0.0", 8), false);
        routes.addIP(new CIDRIP("10.8.0.0", 24), true);

        Collection<NetworkSpace.ipAddress> positive = routes.getPositiveIPList();
        assertTrue(routed(positive, "8.8.8.8"));
        assertTrue(routed(positive, "192.168.0.1"));
        assertFalse(routed(positive, "192.168.1.1"));
        assertFalse(routed(positive, "10.1.2.3"));
        assertTrue(routed(positive, "10.8.0.1"));
        // getNetworks(false) lists the excluded entries; the first one is expected to be the local
        // network in its network form.
        assertEquals("192.168.1.0/24", routes.getNetworks(false).iterator().next().toString());
    }

    /**
     * IFCONFIG in net30/p2p topologies gives the peer address where the netmask goes.
     */
    @Test
    public void aPeerAddressInPlaceOfTheNetmaskGivesAHostPrefix() {
        assertEquals(32, new CIDRIP("10.8.0.6", "10.8.0.5").len);
        assertEquals(30, new CIDRIP("10.8.0.6", "255.255.255.252").len);
        assertEquals(0, new CIDRIP("0.0.0.0", "0.0.0.0").len);
    }

    private static boolean routed(Collection<NetworkSpace.ipAddress> routes, String ip) {
        NetworkSpace.ipAddress host = new NetworkSpace.ipAddress(new CIDRIP(ip, 32), true);
        for (NetworkSpace.ipAddress route : routes) {
            if (route.containsNet(host)) {
                return true;
            }
        }
        return false;
    }
}
