// Stand-in for Flurry Analytics' FlurryAgent and its Builder: keeps the logged events in memory and
// sends nothing. Building the agent starts its session at once, so the listener's onSessionStarted
// is called from build.
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlurryAgent {
    /** Logged events: the event id, and its parameters (empty when none). */
    public static final List<Map.Entry<String, Map<String, String>>> LOGGED = new CopyOnWriteArrayList<>();

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        Map<String, String> copy = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        LOGGED.add(new java.util.AbstractMap.SimpleImmutableEntry<>(eventId, copy));
    }

    public static class Builder {
        private FlurryAgentListener mListener;

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        /**
         * This stub ignores the flag and installs no uncaught-exception handler, whereas the real
         * builder has the agent report crashes when it is true.
         */
        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            mListener = listener;
            return this;
        }

        /** Starts the session. */
        public void build(Context context, String apiKey) {
            if (mListener != null) {
                mListener.onSessionStarted();
            }
        }
    }
}
