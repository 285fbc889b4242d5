// Stand-in for the DU Ad Platform SDK's ad error class (com.duapps.ad.AdError).
package com.duapps.ad;

public class AdError {
    /** The SDK's code for a request that got no ad. */
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
