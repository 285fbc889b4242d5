/*
 * Holds the fixed client directives and joins them into one config text; readConfig builds a new
 * string on each call.
 */
package co.mellevel.lib.model;

/**
 * The OpenVPN client config template. VpnUtils.saveConfigFile replaces the line holding "remote"
 * with the chosen server and appends the management lines, so no other line may contain that word.
 */
public class VpnConfig {
    private static final String[] LINES = {
            "client",
            "dev tun",
            "proto tcp",
            "remote vpn.server 1194 tcp",
            "resolv-retry infinite",
            // a refused remote ends openvpn at once, so VpnAgent moves on to the next port or server
            "connect-retry-max 1",
            "nobind",
            "persist-key",
            "persist-tun",
            "auth-user-pass",
            "auth-nocache",
            "cipher AES-256-CBC",
            "auth SHA256",
            "verb 3",
    };

    public static String readConfig() {
        StringBuilder config = new StringBuilder();
        for (String line : LINES) {
            // Every line, including the last, ends in CRLF, so lines appended afterwards start on
            // a line of their own.
            config.append(line).append("\r\n");
        }
        return config.toString();
    }
}
