/*
 * Forwards each overload straight to StatAgent, building a one-entry map only for the counted
 * form.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics entry points of the VPN SDK, over StatAgent.
 */
public class StatUtil {

    public static void sendStat(Context context, String event) {
        StatAgent.onEvent(context, event);
    }

    public static void sendStat(Context context, String event, String key, String value) {
        StatAgent.onEvent(context, event, key, value);
    }

    /**
     * Sends the key/value pair with the count as the event's "_value".
     */
    public static void sendStat(Context context, String event, String key, String value, long count) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        // The cast keeps only the low 32 bits, so a count past Integer.MAX_VALUE wraps; 2^32 + 5
        // arrives as 5.
        StatAgent.onEventValue(context, event, map, (int) count);
    }
}
