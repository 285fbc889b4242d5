/*
 * With DEBUG false as set here, isDebug answers false and exception prints nothing; a null
 * throwable is ignored either way.
 */
package co.mellevel.lib.stat.util;

/**
 * Debug-only logging. Off in release, so exceptions passed here are dropped silently.
 */
public class DebugLog {
    private static boolean DEBUG = false;

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void exception(Throwable e) {
        if (DEBUG && e != null) {
            e.printStackTrace();
        }
    }
}
