/*
 * Concrete Port built from host, protocol and port, with key and probe results left at their
 * defaults.
 */
package co.mellevel.lib.model;

public class DefaultPort extends Port {

    private static final long serialVersionUID = 1L;

    public DefaultPort(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
