/*
 * Forwards every task to the stat package's pool, so both names share one set of threads; this
 * class holds no executor itself.
 */
package co.mellevel.lib.utils;

/**
 * The VPN SDK's name for the shared pool of co.mellevel.lib.stat.util.ThreadPoolManager.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager sInstance = new ThreadPoolManager();

    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    public void addTask(Runnable task) {
        co.mellevel.lib.stat.util.ThreadPoolManager.getInstance().addTask(task);
    }
}
