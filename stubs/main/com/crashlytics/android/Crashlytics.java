// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, a Fabric kit): keeps the logged
// exceptions in memory; sends nothing.
package com.crashlytics.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {
    /**
     * Not in the real class, and nothing here ever clears it.
     */
    public static final List<Throwable> LOGGED = new CopyOnWriteArrayList<>();

    public static void logException(Throwable throwable) {
        LOGGED.add(throwable);
    }
}
