// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): keeps the user
// properties and the collection flag it is given in memory; sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    /**
     * Neither public field exists on the Firebase class.
     */
    public final Map<String, String> userProperties = new ConcurrentHashMap<>();
    public volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
