// Stand-in for Flurry Analytics' FlurryAgent (com.flurry.android.a_2 as the tree calls it, with its
// Builder a_3): keeps the logged events in memory and sends nothing. Building the agent starts its
// session at once, so the listener's onSessionStarted is called from build.
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {
    /** Logged events: the event id, and its parameters (empty when none). */
    public static final List<Map.Entry<String, Map<String, String>>> LOGGED = new CopyOnWriteArrayList<>();

    /** logEvent(String) */
    public static void a(String eventId) {
        a(eventId, null);
    }

    /** logEvent(String, Map) */
    public static void a(String eventId, Map<String, String> params) {
        Map<String, String> copy = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        LOGGED.add(new java.util.AbstractMap.SimpleImmutableEntry<>(eventId, copy));
    }

    /** FlurryAgent.Builder */
    public static class a_3 {
        private b_2 mListener;

        /** withLogEnabled(boolean) */
        public a_3 a(boolean logEnabled) {
            return this;
        }

        /** withCaptureUncaughtExceptions(boolean) */
        public a_3 b(boolean captureUncaughtExceptions) {
            return this;
        }

        /** withListener(FlurryAgentListener) */
        public a_3 a(b_2 listener) {
            mListener = listener;
            return this;
        }

        /** build(Context, apiKey): starts the session. */
        public void a(Context context, String apiKey) {
            if (mListener != null) {
                mListener.onSessionStarted();
            }
        }
    }
}
