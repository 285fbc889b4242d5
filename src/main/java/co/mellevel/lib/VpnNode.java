/*
 * Holds one VPN server entry: location, address, ranking values, VIP status, MTUs and delay. It
 * can travel between Android components as a Parcelable and be sorted. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * compareTo sorts by descending score. isSameArea matches nodes on VIP status and a
 * case-insensitive flag and area. The public type field is not parceled, so a node read back from
 * a Parcel always carries TYPE_SERVER.
 */
package co.mellevel.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Represents vpn virtual node
 */
public class VpnNode implements Parcelable, Comparable<VpnNode> {
    public static final Creator<VpnNode> CREATOR = new Creator<VpnNode>() {
        @Override
        public VpnNode createFromParcel(Parcel in) {
            return new VpnNode(in);
        }

        @Override
        public VpnNode[] newArray(int size) {
            return new VpnNode[size];
        }
    };
    public static final int TYPE_SERVER = 1;
    public static final int TYPE_HEADER = 2;
    /**
     * Public and mutable. It is left out of the parcel, so an unparceled node gets this
     * initializer value again.
     */
    public int type = TYPE_SERVER;

    private String country;
    private String ip;
    private int score;
    private int signal;
    private boolean vip;
    private String flag;
    private String area;
    private int mtu;
    private int controlChannelMtu;// control channel mtu
    private int delay;

    /**
     * Strings start empty and the MTU and delay values start at -1. score and signal stay 0, and
     * flag stays null.
     */
    public VpnNode() {
        country = "";
        ip = "";
        area = "";
        mtu = -1;
        controlChannelMtu = -1;
        delay = -1;
    }

    /**
     * The read order must mirror writeToParcel field for field. One swapped read shifts every
     * value after it.
     */
    protected VpnNode(Parcel in) {
        country = in.readString();
        ip = in.readString();
        score = in.readInt();
        signal = in.readInt();
        // vip is carried as a single byte, and any nonzero value means true.
        vip = in.readByte() != 0;
        flag = in.readString();
        area = in.readString();
        mtu = in.readInt();
        controlChannelMtu = in.readInt();
        delay = in.readInt();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getArea() {
        // Never returns null, so equalsIgnoreCase in isSameArea and the parcel write are not
        // handed a null area.
        return area == null ? "" : area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getControlChannelMtu() {
        return controlChannelMtu;
    }

    public void setControlChannelMtu(int controlChannelMtu) {
        this.controlChannelMtu = controlChannelMtu;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "VpnNode{" +
                "country='" + country + '\'' +
                ", ip='" + ip + '\'' +
                ", score=" + score +
                ", signal=" + signal +
                ", vip=" + vip +
                ", area='" + area + '\'' +
                '}';
    }

    @Override
    public int compareTo(VpnNode o) {
        // The comparison runs from the other node to this one, which gives descending order. For
        // example, scores 5, 9 and 7 sort as 9, 7, 5.
        return ((Integer) o.getScore()).compareTo(score);
    }

    public boolean isSameArea(VpnNode vpnNode) {
        // Returns false when the other node is null, when VIP status differs, or when either flag
        // is empty. Two nodes with empty flags therefore never match.
        if (vpnNode == null
                || vpnNode.isVip() != vip
                || TextUtils.isEmpty(flag)
                || TextUtils.isEmpty(vpnNode.getFlag())) {
            return false;
        }

        // Flag and area must both match ignoring case. The other node's area comes through getArea
        // and is never null. If this node's area is null, equalsIgnoreCase returns false.
        return vpnNode.getFlag().equalsIgnoreCase(flag) && vpnNode.getArea().equalsIgnoreCase(area);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(ip);
        dest.writeInt(score);
        dest.writeInt(signal);
        dest.writeByte((byte) (vip ? 1 : 0));
        dest.writeString(flag);
        // Written through getArea, so a null area is stored and read back as "".
        dest.writeString(getArea());
        dest.writeInt(mtu);
        dest.writeInt(controlChannelMtu);
        dest.writeInt(delay);
    }
}
