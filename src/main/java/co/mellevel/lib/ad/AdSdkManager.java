/*
 * Static entry point for the ad code. init creates the ad config and audio volume singletons from
 * the app context, first-launch time and default XML resource, and creates one Handler on the main
 * looper. The post and remove helpers do nothing until init has created that handler. onDestroy
 * tears down only the audio singleton.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.ad.config.AdConfigManager;

public class AdSdkManager {
    private static int sDefaultXmlResource = -1;
    /**
     * Never assigned in this class, so getFirstLaunchTime always passes -1 to
     * AdConfigManager.getInstance. init passes its own argument instead.
     */
    private static long sFirstLaunchTimeMills = -1;
    private static Handler sHandler;

    public static boolean sFullAdShowing=false;
    public static void init(Context context, long firstLaunchTimeMills, int defaultXmlResource) {
        sDefaultXmlResource = defaultXmlResource;
        AdConfigManager.getInstance(context, firstLaunchTimeMills, sDefaultXmlResource);
        AudioVolumeManager.getInstance(context);
        // Bound to the main looper, so runnables posted through the helpers run on the UI thread
        // whichever thread calls them.
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static int getDefaultXmlResource() {
        return sDefaultXmlResource;
    }

    public static long getFirstLaunchTime(Context context) {
        AdConfigManager manager = AdConfigManager.getInstance(context, sFirstLaunchTimeMills, sDefaultXmlResource);
        return manager.getFirstLaunchTime();
    }

    public static void postDelay(Runnable runnable, long delayMills) {
        if (sHandler != null) {
            sHandler.postDelayed(runnable, delayMills);
        }
    }

    public static void postRunnable(Runnable runnable) {
        if (sHandler != null) {
            sHandler.post(runnable);
        }
    }

    public static void removeRunnable(Runnable runnable) {
        if (sHandler != null) {
            sHandler.removeCallbacks(runnable);
        }
    }

    public static void removeCallbacksAndMessages() {
        if (sHandler != null) {
            // A null token removes every pending callback and message on this shared handler,
            // including ones posted by other callers.
            sHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Unregisters the volume receiver and clears the audio manager's own handler. The shared
     * handler here keeps its pending runnables.
     */
    public static void onDestroy(Context context) {
        AudioVolumeManager.getInstance(context).onDestroy();
    }
}
