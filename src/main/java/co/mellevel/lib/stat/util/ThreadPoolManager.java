/*
 * A single cached thread pool for the whole process, created at class load. addTask hands each
 * Runnable to it, and the pool reuses idle threads or starts new ones when all are busy.
 */
package co.mellevel.lib.stat.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background pool. Tasks may block for long (network, tunnel reads), so the pool grows
 * as needed instead of queueing behind them.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager sInstance = new ThreadPoolManager();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    public void addTask(Runnable task) {
        mExecutor.execute(task);
    }
}
