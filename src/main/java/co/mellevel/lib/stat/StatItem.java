/*
 * Holds one stored event and replays it. convertMapToValue packs a parameter map into JSON text
 * for storage, and report unpacks that text back into a map and logs the event to Flurry and to
 * Answers.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An event queued while no session is active. eventValue holds the event's parameters as a JSON
 * object, or null when the event has none; id is the database row id once read back.
 */
class StatItem {
    int id;
    String eventId;
    String eventValue;

    void convertMapToValue(Map<String, String> map) {
        // A null map stays null rather than becoming an empty object, so report later sends the
        // event with no parameters.
        eventValue = map == null ? null : new JSONObject(map).toString();
    }

    /**
     * Sends the event the way StatAgent sends a live one: to Flurry and to Answers, with the stored
     * parameters when there are any. An unreadable value is sent without parameters.
     */
    void report(Context context) {
        Map<String, String> map = null;
        // Null or empty text skips parsing and leaves map null.
        if (!TextUtils.isEmpty(eventValue)) {
            try {
                JSONObject json = new JSONObject(eventValue);
                map = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns every value into text, so numbers or nested objects in the
                    // JSON arrive as their string form.
                    map.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                // A failure partway through drops any keys already copied, so the event goes out
                // with no parameters rather than some of them.
                map = null;
            }
        }

        // The Answers event is built in both branches and logged once, and it gets attributes only
        // when map is set.
        CustomEvent event = new CustomEvent(eventId);
        if (map == null) {
            FlurryAgent.logEvent(eventId);
        } else {
            FlurryAgent.logEvent(eventId, map);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                event.putCustomAttribute(entry.getKey(), entry.getValue());
            }
        }
        Answers.getInstance().logCustom(event);
    }
}
