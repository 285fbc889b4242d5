/*
 * Sends analytics events straight to Flurry and Fabric Answers while a Flurry session counts as
 * live, and queues them otherwise. Queued events are added to an in-memory list on a background
 * StatThread and written to SQLite four seconds after the latest one. When Flurry starts a
 * session, or the app resumes after a gap, cached items and stored rows are reported and deleted.
 * The thread is created on demand under OBJECT_LOCK and quits after ten idle seconds or at the end
 * of a report pass. init sets up the database helper and Fabric, and setFlurryApiKey installs the
 * session callback that triggers reporting.
 */
package co.mellevel.lib.stat;

import android.content.Context;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件统计代理类
 * 1. 统计接入：StatAgent.onEvent(context, StatConstants.KEY);
 * 2. 统计接入(参数)：Map<String, String> value = new HashMap<String, String>();
 * value.put(StatConstants.PARAM_KEY, parameter);
 * StatAgent.onEvent(context, StatConstants.KEY_WITH_PARAM, value);
 */

@SuppressWarnings("all")
public class StatAgent {
    private static final String TAG = "StatAgent";
    private static final boolean DEBUG = false;
    public static final String FLURRY_API_KEY = "FLURRY_API_KEY";
    private static final Object OBJECT_LOCK = new Object();
    /**
     * Iteration walks a snapshot, so the for-each loops never fail while items are being added.
     */
    private static final List<StatItem> STAT_ITEM_CACHE_LIST = new CopyOnWriteArrayList<>();
    private static StatThread sStatThread = null;
    /**
     * Idle time after a database flush before the stat thread quits itself.
     */
    private static final long STAT_THREAD_STAY_ALIVE_TIME = 10 * 1000;
    private static final long FLURRY_SESSION_CONTINUED_MILLIS = 10 * 1000L;
    /**
     * -1 means no session has started, so isStatSessionStarted is false. 0 means the app is in the
     * foreground and counts as live indefinitely. A positive value is the moment a session started
     * in the background or the app paused, and it opens a 10-second grace window.
     */
    private static long sFlurrySessionStartedTimeStamp = -1L;
    private static boolean sOnForeground = false;

    public static void init(Context context) {
        ProductTypeManager.init(context);
        StatDbHelper.initInstance(context);
        Fabric.with(context, new Answers(), new Crashlytics());
    }

    /**
     * Starts a new thread, or, if one exists, cancels its pending quit so it survives the work
     * about to be posted. If starting throws OutOfMemoryError, sStatThread stays null and callers
     * skip their work.
     */
    private static void createStatThread() {
        synchronized (OBJECT_LOCK) {
            if (sStatThread == null) {
                sStatThread = new StatThread(TAG);
                try {
                    sStatThread.start();
                } catch (OutOfMemoryError e) {
                    Crashlytics.logException(e);
                    sStatThread = null;
                }
            } else {
                sStatThread.removeCallbacks(QUIT_STAT_THREAD_RUNNABLE);
            }
        }
    }

    public static void setFlurryApiKey(final Context context, String key) {
        new FlurryAgent.Builder().withLogEnabled(DEBUG).withCaptureUncaughtExceptions(false).withListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                // In the foreground the stamp becomes 0, meaning live until onPause. In the
                // background it becomes the current time, opening a 10-second window. In both
                // cases queued events are then reported.
                if (sOnForeground) {
                    sFlurrySessionStartedTimeStamp = 0;
                } else {
                    sFlurrySessionStartedTimeStamp = System.currentTimeMillis();
                }
                checkStatItemsToReport(context.getApplicationContext());
            }
        }).build(context.getApplicationContext(), key);
    }

    private static synchronized boolean isStatSessionStarted() {
        // Example: paused at t=1000 ms, an event at t=9000 is sent live because 8000 < 10000. At
        // t=12000 the window has closed and the event is queued.
        return sFlurrySessionStartedTimeStamp == 0 || (System.currentTimeMillis() - sFlurrySessionStartedTimeStamp) < FLURRY_SESSION_CONTINUED_MILLIS;
    }

    public static void onResume(Context context) {
        if (isStatSessionStarted()) {
            // A resume at least 2000 ms into the grace window triggers a report. For example,
            // pausing at t and resuming at t+3000 reports, while resuming at t+1000 does not. A
            // stamp of 0 makes delta the current epoch time, so a resume while already marked
            // foreground always reports. After the window has closed, nothing is reported here.
            long delta = System.currentTimeMillis() - sFlurrySessionStartedTimeStamp;
            if (delta > FLURRY_SESSION_CONTINUED_MILLIS / 5) {
                checkStatItemsToReport(context);
            }
            // Marks the session as foreground-live until the next onPause.
            sFlurrySessionStartedTimeStamp = 0;
        }
        sOnForeground = true;
    }

    public static void onPause(Context context) {
        if (isStatSessionStarted()) {
            // Starts the 10-second grace window. If the window had already closed, the stamp is
            // left unchanged, so events keep being queued.
            sFlurrySessionStartedTimeStamp = System.currentTimeMillis();
        }
        sOnForeground = false;
    }

    /**
     * initInstance replaces the database helper on each call. The item is appended on the stat
     * thread, and the flush is pushed back to four seconds after the latest event, so a burst of
     * events is written in one pass.
     */
    private static void addStatItemToDB(Context context, final StatItem item) {
        StatDbHelper.initInstance(context);
        createStatThread();
        if (sStatThread != null) {
            try {
                sStatThread.post(new Runnable() {
                    @Override
                    public void run() {
                        STAT_ITEM_CACHE_LIST.add(item);
                    }
                });
                sStatThread.removeCallbacks(ADD_STAT_RUNNABLE);
                sStatThread.postDelayed(ADD_STAT_RUNNABLE, 4000L);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Writes each cached item to the table, stops at the first failed insert, then clears the
     * cache either way. It then schedules the thread to quit after ten idle seconds.
     */
    private static final Runnable ADD_STAT_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            if (sStatThread != null) {
                sStatThread.removeCallbacks(QUIT_STAT_THREAD_RUNNABLE);
                if (!STAT_ITEM_CACHE_LIST.isEmpty()) {
                    for (StatItem item : STAT_ITEM_CACHE_LIST) {
                        try {
                            StatDbUtils.insertStatItem(item.eventId, item.eventValue);
                        } catch (Exception e) {
                            break;
                        }
                    }
                    STAT_ITEM_CACHE_LIST.clear();
                }

                if (sStatThread != null) {
                    sStatThread.postDelayed(QUIT_STAT_THREAD_RUNNABLE, STAT_THREAD_STAY_ALIVE_TIME);
                }
            }
        }
    };

    /**
     * Cancels any pending flush so cached items are reported directly instead of being written to
     * the table first.
     */
    private static void checkStatItemsToReport(final Context context) {
        createStatThread();
        if (sStatThread == null) {
            return;
        }
        sStatThread.removeCallbacks(ADD_STAT_RUNNABLE);
        sStatThread.post(new Runnable() {
            @Override
            public void run() {
                if (sStatThread != null) {
                    sStatThread.removeCallbacks(QUIT_STAT_THREAD_RUNNABLE);
                    // Cached items are reported without checking the session window.
                    for (StatItem item : STAT_ITEM_CACHE_LIST) {
                        item.report(context);
                    }
                    STAT_ITEM_CACHE_LIST.clear();

                    List<StatItem> list;
                    try {
                        // Stored rows come back oldest first. Each is reported, then deleted, and
                        // the pass stops once the session window closes, leaving the rest for a
                        // later pass.
                        list = StatDbUtils.getStatItemList();
                    } catch (Exception e) {
                        // A failed read counts as an empty table.
                        list = new ArrayList<>();
                    }

                    for (StatItem item : list) {
                        if (!isStatSessionStarted()) {
                            break;
                        }
                        item.report(context);
                        try {
                            StatDbUtils.deleteStatItem(item);
                        } catch (Exception e) {
                            // A failed delete ends the pass and leaves that row in the table, so
                            // it will be reported again next time.
                            break;
                        }
                    }

                    // call QUIT_STAT_THREAD_RUNNABLE to release the stat thread
                    QUIT_STAT_THREAD_RUNNABLE.run();
                }

            }
        });
    }

    /**
     * Runs on the stat thread, both directly at the end of a report pass and after the idle delay.
     * OBJECT_LOCK keeps it from interleaving with createStatThread, which either sees null and
     * makes a new thread or cancels this runnable. quit also discards every callback still queued.
     */
    private static final Runnable QUIT_STAT_THREAD_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            synchronized (OBJECT_LOCK) {
                if (sStatThread != null) {
                    sStatThread.quit();
                    sStatThread = null;
                }
            }
        }
    };

    /**
     * While the session is live, the event goes to both services. Otherwise only the event id is
     * queued.
     */
    public static void onEvent(Context context, String eventId) {
        if (isStatSessionStarted()) {
            FlurryAgent.logEvent(eventId);
            Answers.getInstance().logCustom(new CustomEvent(eventId));
            printEventDetails(eventId, null);
        } else {
            StatItem item = new StatItem();
            item.eventId = eventId;
            addStatItemToDB(context, item);
        }
    }

    /**
     * The value is stored under "params" for Flurry and for the queued item, but under "value" for
     * the Answers event.
     */
    public static void onEvent(Context context, String eventId, String value) {
        if (isStatSessionStarted()) {
            Map<String, String> params = new HashMap<>(1);
            params.put("params", value);

            FlurryAgent.logEvent(eventId, params);
            Answers.getInstance().logCustom(new CustomEvent(eventId).putCustomAttribute("value", value));
            printEventDetails(eventId, null);
        } else {
            Map<String, String> params = new HashMap<>(1);
            params.put("params", value);

            StatItem item = new StatItem();
            item.eventId = eventId;
            item.convertMapToValue(params);
            addStatItemToDB(context, item);
        }
    }

    /**
     * Wraps the single pair in a map and delegates to the map overload.
     */
    public static void onEvent(Context context, String eventId, String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        onEvent(context, eventId, map);
    }

    /**
     * Unlike the String overload, the map's own keys are sent to both services and stored for
     * queued items.
     */
    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        if (isStatSessionStarted()) {
            FlurryAgent.logEvent(eventId, map);
            onAnswerMapEvent(eventId, map);
            printEventDetails(eventId, map);
        } else {
            StatItem item = new StatItem();
            item.eventId = eventId;
            item.convertMapToValue(map);
            addStatItemToDB(context, item);
        }
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        // Writes into the caller's map, so the map must be mutable and keeps "_value" afterwards.
        // For example, value 3 adds "_value" → "3".
        map.put("_value", String.valueOf(value));
        if (isStatSessionStarted()) {
            FlurryAgent.logEvent(eventId, map);
            onAnswerMapEvent(eventId, map);
            printEventDetails(eventId, map);
        } else {
            StatItem item = new StatItem();
            item.eventId = eventId;
            item.convertMapToValue(map);
            addStatItemToDB(context, item);
        }
    }

    /**
     * Copies each entry as an Answers custom attribute. A null or empty map logs the bare event
     * name.
     */
    private static void onAnswerMapEvent(String eventId, Map<String, String> map) {
        CustomEvent event = new CustomEvent(eventId);
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                event.putCustomAttribute(entry.getKey(), entry.getValue());
            }
        }

        Answers.getInstance().logCustom(event);
    }

    private static void printEventDetails(String event, Map<String, String> params) {
    }
}
