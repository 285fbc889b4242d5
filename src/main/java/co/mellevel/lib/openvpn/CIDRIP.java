/*
 * Holds an IPv4 address string with a prefix length. Masks and addresses are handled as unsigned
 * 32-bit values kept in a long, so the top bit does not turn negative.
 */
package co.mellevel.lib.openvpn;

import java.util.Locale;

/**
 * An IPv4 address with a prefix length, "ip/len".
 */
public class CIDRIP {
    public String mIp;
    public int len;

    /**
     * A netmask that is not a run of leading ones (for example a peer address given in its place)
     * gives a prefix of 32.
     */
    public CIDRIP(String ip, String netmask) {
        mIp = ip;
        long mask = getInt(netmask);
        len = 32;
        while (len > 0 && (mask & (1L << (32 - len))) == 0) {
            len--;
        }
        if (mask != ((0xffffffffL << (32 - len)) & 0xffffffffL)) {
            len = 32;
        }
    }

    public CIDRIP(String ip, int len) {
        mIp = ip;
        this.len = len;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s/%d", mIp, len);
    }

    /**
     * Clears the host bits, leaving the network address.
     */
    public boolean normalise() {
        long ip = getInt(mIp);
        long newip = ip & ((0xffffffffL << (32 - len)) & 0xffffffffL);
        if (newip != ip) {
            mIp = String.format(Locale.US, "%d.%d.%d.%d", (newip >> 24) & 0xff, (newip >> 16) & 0xff,
                    (newip >> 8) & 0xff, newip & 0xff);
            return true;
        }
        return false;
    }

    public static long getInt(String ipaddr) {
        String[] ipt = ipaddr.split("\\.");
        long ip = 0;
        for (String part : ipt) {
            ip = (ip << 8) + Integer.parseInt(part);
        }
        return ip;
    }

    public long getInt() {
        return getInt(mIp);
    }
}
