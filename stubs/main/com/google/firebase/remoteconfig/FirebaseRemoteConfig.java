// Stand-in for Firebase Remote Config (FirebaseRemoteConfig): fetches nothing; a key's value is the
// default the app set, "" when there is none.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();
    private volatile Map<String, String> mDefaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /** Replaces the defaults. */
    public void setDefaults(Map<String, String> defaults) {
        mDefaults = new HashMap<>(defaults);
    }

    public String getString(String key) {
        String value = mDefaults.get(key);
        return value == null ? "" : value;
    }
}
