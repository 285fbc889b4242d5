/*
 * Port whose constructor also sets obscureKey and a control-channel MTU, alongside host, protocol
 * and port.
 */
package co.mellevel.lib.model;

public class PriorPort extends Port {

    private static final long serialVersionUID = 1L;

    public PriorPort(String key, int mtu, String host, String proto, int port) {
        this.obscureKey = key;
        controlChannelMtu = mtu;
        this.host = host;
        this.proto = proto;
        this.port = port;
    }

    public int controlChannelMtu;

}
