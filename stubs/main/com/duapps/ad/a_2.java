// Stand-in for the DU Ad Platform SDK's ad error class, under the obfuscated name the tree calls
// (com.duapps.ad.a_2): a() is the error code, b() the message.
package com.duapps.ad;

public class a_2 {
    /** The SDK's code for a request that got no ad. */
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int code;
    private final String message;

    public a_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
