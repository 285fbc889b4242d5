// Stand-in for Fabric Answers (com.crashlytics.android.answers.Answers, a Fabric kit): keeps the
// custom events it is given in memory; sends nothing.
package com.crashlytics.android.answers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {
    private static final Answers sInstance = new Answers();
    /**
     * Not in the real class, and nothing here ever clears it.
     */
    public static final List<CustomEvent> LOGGED = new CopyOnWriteArrayList<>();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        LOGGED.add(event);
    }
}
