/*
 * IOException subtype that doGetServers catches on its own to report an auth failure.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class AuthException extends IOException {
    public AuthException(String msg) {
        super(msg);
    }
}
