/*
 * Keeps three values per scene in the private "rate_manager" preferences, each keyed by the scene
 * name plus a suffix: a rated flag, a show count and the last show time. The card calls onShown
 * when it inflates and onRated on a star tap. The host asks getRateFragment or allowFullAd, and
 * both read canShowRate, so the ad is held back exactly while a card would be offered.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides, per scene, when the rating card is due: until the user has tapped a star, at most
 * MAX_SHOW_TIMES times, and no sooner than SHOW_INTERVAL_MILLIS after the last showing. While the
 * card is due the full-screen ad waits, so that it does not cover the card.
 */
public class RateManager {
    private static final String PREFS_NAME = "rate_manager";
    private static final int MAX_SHOW_TIMES = 3;
    private static final long SHOW_INTERVAL_MILLIS = 24 * 3600 * 1000L;

    public static boolean canShowRate(Context context, String scene) {
        SharedPreferences prefs = getPrefs(context);
        // A scene never shown has last_show 0, so the interval test passes at once. A card shown
        // at time T is due again from T plus 86,400,000 ms, for at most three showings in all.
        return !prefs.getBoolean(scene + "_rated", false)
                && prefs.getInt(scene + "_show_count", 0) < MAX_SHOW_TIMES
                && System.currentTimeMillis() - prefs.getLong(scene + "_last_show", 0) >= SHOW_INTERVAL_MILLIS;
    }

    /**
     * The card to show now, or null when none is due.
     */
    public static RateDialogFragment getRateFragment(Context context, String scene) {
        return canShowRate(context, scene) ? RateDialogFragment.newInstance(scene) : null;
    }

    public static boolean allowFullAd(Context context, String scene) {
        return !canShowRate(context, scene);
    }

    static void onShown(Context context, String scene) {
        SharedPreferences prefs = getPrefs(context);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a canShowRate call right after sees the new count and time.
        prefs.edit().putInt(scene + "_show_count", prefs.getInt(scene + "_show_count", 0) + 1)
                .putLong(scene + "_last_show", System.currentTimeMillis()).apply();
    }

    static void onRated(Context context, String scene) {
        getPrefs(context).edit().putBoolean(scene + "_rated", true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
