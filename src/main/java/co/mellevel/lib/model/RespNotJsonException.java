/*
 * IOException subtype that only passes its message to the parent constructor.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class RespNotJsonException extends IOException {
    public RespNotJsonException(String msg) {
        super(msg);
    }
}
