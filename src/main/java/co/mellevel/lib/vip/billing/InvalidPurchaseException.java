package co.mellevel.lib.vip.billing;

/**
 * Exception thrown when a purchase is not valid.
 */
public class InvalidPurchaseException extends IllegalStateException {

    /**
     * Unchecked because it extends IllegalStateException, so callers need not declare it.
     */
    public InvalidPurchaseException(String message) {
        super(message);
    }
}
