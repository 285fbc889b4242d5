// Stand-in for the MobVista SDK interface com.mobvista.msdk.MobVistaSDK: user-data consent, init
// with the app id and key, and preloading the app wall.
package com.mobvista.msdk;

import android.content.Context;

import java.util.Map;

public interface MobVistaSDK {
    void setUserPrivateInfoType(Context context, String key, int type);

    Map<String, String> getMVConfigurationMap(String appId, String appKey);

    void init(Map<String, String> configuration, Context context);

    void preload(Map<String, Object> properties);
}
