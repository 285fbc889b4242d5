// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.loader.FbFrequencyController:
// lets at most one Facebook request through per MIN_INTERVAL_MILLIS.
package com.pridefen.ads.loader;

public final class FbFrequencyController {
    private static final long MIN_INTERVAL_MILLIS = 10000L;
    private static long sLastAllowedMillis;
    private static long sWaitMillis;

    private FbFrequencyController() {
    }

    public static synchronized boolean isAllowed() {
        long now = System.currentTimeMillis();
        sWaitMillis = sLastAllowedMillis + MIN_INTERVAL_MILLIS - now;
        if (sLastAllowedMillis != 0 && sWaitMillis > 0) {
            return false;
        }
        sLastAllowedMillis = now;
        return true;
    }

    public static synchronized String getErrorInfo() {
        return "next request allowed in " + sWaitMillis + " ms";
    }
}
