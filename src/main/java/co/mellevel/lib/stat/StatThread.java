/*
 * Adds a lazily created Handler to a HandlerThread so callers can post, delay and cancel runnables
 * on it. getLooper waits until the looper is ready but returns null before start(), so these
 * methods need a started thread. quit clears pending callbacks before stopping the looper.
 */
package co.mellevel.lib.stat;

import android.os.Handler;
import android.os.HandlerThread;

public class StatThread extends HandlerThread {
    private Handler mHandler;

    StatThread(String name) {
        super(name);
    }

    void post(Runnable runnable) {
        waitForInitialization();
        mHandler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        waitForInitialization();
        mHandler.postDelayed(runnable, delayMillis);
    }

    void removeCallbacks(Runnable runnable) {
        waitForInitialization();
        mHandler.removeCallbacks(runnable);
    }

    /**
     * Synchronized so that concurrent first calls create only one Handler.
     */
    private synchronized void waitForInitialization() {
        if (mHandler == null) {
            mHandler = new Handler(getLooper());
        }
    }

    @Override
    public boolean quit() {
        // The handler is null if nothing was ever posted or cancelled.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        return super.quit();
    }
}
