package co.mellevel.lib.helper;

/**
 * Thrown when the manifest has no usable "app_type" meta-data.
 */
public class AppTypeNotFoundException extends Exception {
    public AppTypeNotFoundException(String msg) {
        super(msg);
    }
}
