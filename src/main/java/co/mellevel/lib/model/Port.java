/*
 * Serializable endpoint record (host, protocol, port, key) that also keeps probe results and
 * orders itself by a derived delay: measured ports first, lowest delay first.
 */
package co.mellevel.lib.model;

import java.io.Serializable;

public abstract class Port implements Serializable, Comparable<Port> {
    private static final long serialVersionUID = 8893174799909011506L;
    public String proto;
    public String host;
    public int port;
    public String obscureKey;

    public boolean isConnect;

    public int success;
    public long avgSpeed;
    /**
     * -1 marks an unmeasured port; compareTo sorts such ports last.
     */
    public long delay = -1;

    public void setDelay(int success, long avgSpeed) {
        this.success = success;
        this.avgSpeed = avgSpeed;

        if (success <= 0 || avgSpeed <= 0) {
            delay = -1;
            return;
        }

        // With success 90 and avgSpeed 200 over UDP, n=1.1 and delay=(long)(1.1*220)=242. Over
        // TCP, n=1.2 and delay=288. A success value above 100 pushes n below 1.
        double n = 1 + (100 - success) / 100.0;
        if ("tcp".equalsIgnoreCase(proto)) {
            n += 0.1;
        }

        delay = (long) (n * (avgSpeed * n));
    }

    @Override
    public int compareTo(Port other) {
        int ret;
        // Two unmeasured ports compare equal here, before the negative checks.
        if (delay == other.delay) {
            ret = 0;
        } else if (delay < 0) {
            ret = 1;
        } else if (other.delay < 0) {
            ret = -1;
        } else if (delay > other.delay) {
            ret = 1;
        } else {
            ret = -1;
        }

        return ret;
    }

    @Override
    public String toString() {
        return "Port [host=" + host +
                ", proto=" + proto +
                ", port=" + port +
                ", key=" + obscureKey +
                ", isConnect=" + isConnect +
                ", success=" + success +
                ", avgSpeed=" + avgSpeed +
                ", delay=" + delay + "]";
    }
}
