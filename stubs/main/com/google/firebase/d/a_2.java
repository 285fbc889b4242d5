// Stand-in for Firebase Remote Config (FirebaseRemoteConfig, under the obfuscated name a_2 the tree
// calls): fetches nothing; a key's value is the default the app set, "" when there is none.
package com.google.firebase.d;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final a_2 sInstance = new a_2();
    private volatile Map<String, String> mDefaults = new HashMap<>();

    /** getInstance() */
    public static a_2 a() {
        return sInstance;
    }

    /** setDefaults(Map): replaces the defaults. */
    public void setDefaults(Map<String, String> defaults) {
        mDefaults = new HashMap<>(defaults);
    }

    /** getString(key) */
    public String a(String key) {
        String value = mDefaults.get(key);
        return value == null ? "" : value;
    }
}
