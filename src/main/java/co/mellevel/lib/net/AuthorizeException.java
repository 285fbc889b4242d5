/*
 * Checked exception that carries only a message string.
 */
package co.mellevel.lib.net;

public class AuthorizeException extends Exception {
    private static final long serialVersionUID = -7908606784924497159L;

    public AuthorizeException(String s) {
        super(s);
    }
}
