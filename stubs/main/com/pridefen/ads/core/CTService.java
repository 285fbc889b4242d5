// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.core.CTService: starts the SDK
// and hands out native ad views, each loaded by its own RequestHolder (answered later on the main
// thread, never inside the call). adSourceType, when set, forces one ad source for every request.
package com.pridefen.ads.core;

import android.content.Context;

import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.enums.AdType;
import com.pridefen.ads.enums.CTImageRatioType;
import com.pridefen.ads.utils.ContextHolder;

public final class CTService {
    public static String adSourceType;

    private CTService() {
    }

    public static void init(Context context, String slotId) {
        ContextHolder.init(context);
    }

    public static CTAdvanceNative getAdvanceNative(String slotId, Context context, CTImageRatioType ratioType,
                                                   CTAdEventListener listener) {
        CTAdvanceNative ad = new CTAdvanceNative(context, listener);
        new RequestHolder(ad, slotId, listener, new AdTemplateConfig(), AdType.NATIVE).start();
        return ad;
    }
}
