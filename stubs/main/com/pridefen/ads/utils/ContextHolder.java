// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.utils.ContextHolder: the
// application context the SDK was started with (null before CTService.init).
package com.pridefen.ads.utils;

import android.content.Context;

public final class ContextHolder {
    private static volatile Context sGlobalAppContext;

    private ContextHolder() {
    }

    public static void init(Context context) {
        sGlobalAppContext = context.getApplicationContext();
    }

    public static Context getGlobalAppContext() {
        return sGlobalAppContext;
    }
}
