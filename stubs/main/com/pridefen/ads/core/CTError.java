// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.core.CTError: why an ad source
// could not be tried.
package com.pridefen.ads.core;

public enum CTError {
    ERR_NO_ADMOB_UID("Admob Error: no unit id"),
    ERR_NO_ADMOB_SDK("Admob Error: sdk failed"),
    ERR_NO_FB_PID("FB Error: no placement id"),
    ERR_NO_FB_SDK("FB Error: sdk failed");

    private final String message;

    CTError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
