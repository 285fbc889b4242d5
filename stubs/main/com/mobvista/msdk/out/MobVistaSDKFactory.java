// Stand-in for the MobVista SDK class com.mobvista.msdk.out.MobVistaSDKFactory: hands out the one
// SDK object of the process, which keeps the configuration it was started with. There is no wall
// data to fetch ahead or user data to collect, so consent and preload change nothing. No network.
package com.mobvista.msdk.out;

import android.content.Context;

import com.mobvista.msdk.MobVistaSDK;

import java.util.HashMap;
import java.util.Map;

public final class MobVistaSDKFactory {
    private static final Sdk sSdk = new Sdk();

    private MobVistaSDKFactory() {
    }

    public static MobVistaSDK getMobVistaSDK() {
        return sSdk;
    }

    static boolean isInitialized() {
        return sSdk.configuration != null;
    }

    private static final class Sdk implements MobVistaSDK {
        private volatile Map<String, String> configuration;

        @Override
        public void setUserPrivateInfoType(Context context, String key, int type) {
        }

        @Override
        public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
            Map<String, String> map = new HashMap<>();
            map.put("app_id", appId);
            map.put("app_key", appKey);
            return map;
        }

        @Override
        public void init(Map<String, String> configuration, Context context) {
            this.configuration = new HashMap<>(configuration);
        }

        @Override
        public void preload(Map<String, Object> properties) {
        }
    }
}
