/*
 * Plain data object with public fields that are read and written directly. It derives only the
 * joined port list, the signal level and the sort order.
 */
package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One VPN server of the list. Servers sort by score, highest first, so the best one comes first.
 */
public class VpnServer implements Serializable, Comparable<VpnServer> {
    private static final long serialVersionUID = 1L;

    public String host;
    public String flag;
    public String country;
    public String area;
    public boolean isVipServer;
    public boolean recommend;
    public int load;
    public int mtu;
    public int controlChannelMtu;
    public int score;
    /**
     * Best measured port delay in ms; 0 or less means no port answered.
     */
    public int delay;

    /**
     * The lists start empty, so getTotalPorts works on a server that lacks some kind of port.
     */
    public List<PriorPort> priorPorts = new ArrayList<>();
    public List<DefaultPort> defaultPorts = new ArrayList<>();
    public List<ExtraPort> extraPorts = new ArrayList<>();

    /**
     * Prior ports first, then default, then extra ports.
     */
    public List<Port> getTotalPorts() {
        // A new list is built on every call, so changing it leaves the server's own lists
        // untouched; MasterHelper's position index refers to this order.
        List<Port> ports = new ArrayList<>();
        ports.addAll(priorPorts);
        ports.addAll(defaultPorts);
        ports.addAll(extraPorts);
        return ports;
    }

    public int getScore() {
        return score;
    }

    /**
     * Signal bars 0 to 4 from the delay: 0 when unreachable, 4 under 100 ms, 3 under 300 ms, 2
     * under 600 ms, else 1.
     */
    public int getSignal() {
        // For example, a delay of 250 gives 3 and 600 gives 1, since each bound is exclusive.
        return delay <= 0 ? 0 : delay < 100 ? 4 : delay < 300 ? 3 : delay < 600 ? 2 : 1;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public int compareTo(VpnServer other) {
        // The arguments are reversed for descending order, so scores 9 and 5 sort as 9, 5;
        // Integer.compare avoids the overflow that subtraction could hit.
        return Integer.compare(other.score, score);
    }

    @Override
    public String toString() {
        return "VpnServer [host=" + host + ", flag=" + flag + ", area=" + area + ", vip=" + isVipServer
                + ", score=" + score + ", delay=" + delay + ", ports=" + getTotalPorts() + "]";
    }
}
