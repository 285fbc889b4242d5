/*
 * IOException subtype that only passes its message to the parent constructor.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class RedirectedException extends IOException {
    public RedirectedException(String msg) {
        super(msg);
    }
}
