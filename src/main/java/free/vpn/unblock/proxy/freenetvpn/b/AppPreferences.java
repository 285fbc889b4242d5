/*
 * Lazily created singleton over one private SharedPreferences file, with a typed getter and setter
 * per constant key. Writes go through apply(), so they are visible to later reads at once and
 * reach disk asynchronously. When a value is missing, booleans default to false, strings to "" and
 * longs to -1 unless a getter passes its own default. The first getInstance() call must come after
 * AppContext has stored its instance, because the constructor opens the file through it.
 */
package free.vpn.unblock.proxy.freenetvpn.b;

import android.content.Context;
import android.content.SharedPreferences;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

public class AppPreferences {
    /**
     * volatile so the double-checked locking in getInstance() never publishes a half-built object
     * to another thread.
     */
    private static volatile AppPreferences instance;
    private SharedPreferences prefs = null;
    private final String prefsName = "freenet_sharepreference";

    private final String ratingClientKey = "rating_client";
    private final String likeFacebookKey = "like_facebook";
    private final String connectedCountKey = "connected_count";
    private final String cancelRateCardKey = "cancel_rate_card";
    private final String connectWhenAppStartsKey = "connect_when_app_starts";
    private final String notificationStatusKey = "notification_status";
    private final String onlineJsonUpdateTimeKey = "online_json_update_time";
    private final String firstConnectKey = "key_is_first_connect";
    private final String firstLaunchTimeKey = "key_first_launch_time";
    private final String hasAuthKey = "key_has_auth";
    private final String ratingLeaveMillisKey = "key_rating_leave_millis";
    private final String freshServersTimeKey = "key_fresh_servers_time";
    private final String checkedCountryKey = "key_checked_country";
    private final String checkedAreaKey = "key_checked_area";
    private final String checkedVipKey = "key_checked_vip";
    private final String upgradeShowTimeKey = "key_upgrade_show_time";
    private final String shareSuccessKey = "key_share_success";
    private final String drawerOpenedKey = "key_drawer_opened";
    private final String policyShowedKey = "key_policy_showed";
    private final String policyAgreedKey = "key_policy_agreed";


    /**
     * Depends on AppContext.getInstance() being non-null, which holds only in the main process
     * after AppContext.onCreate has set it.
     */
    private AppPreferences() {
        prefs = AppContext.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Checks once without the lock for the fast path, then again under the class lock so that two
     * racing threads build only one instance.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Each put opens its own editor and applies one key, so several setters in a row are separate
     * asynchronous writes.
     */
    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * A missing key reads as "", so callers cannot tell a never-set value from one explicitly
     * stored as empty.
     */
    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * A missing key reads as -1. For the upgrade time, this makes "now minus stored" exceed any
     * interval, so the first update check passes.
     */
    private long getLong(String key) {
        return prefs.getLong(key, -1);
    }

    private long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setConnectWhenAppStarts(boolean connect) {
        putBoolean(connectWhenAppStartsKey, connect);
    }

    public boolean isConnectWhenAppStarts() {
        return getBoolean(connectWhenAppStartsKey);
    }

    public void setConnectedCount(long count) {
        putLong(connectedCountKey, count);
    }

    /**
     * Defaults to 0 rather than -1, so a fresh install counts zero connections for the threshold
     * of 2 in the VIP guide check.
     */
    public long getConnectedCount() {
        return getLong(connectedCountKey, 0L);
    }

    public void setFirstLaunchTime(long time) {
        putLong(firstLaunchTimeKey, time);
    }

    /**
     * Defaults to 0 when never recorded, and that 0 is what the ad SDK receives at startup.
     */
    public long getFirstLaunchTime() {
        return getLong(firstLaunchTimeKey, 0);
    }

    public void setRatingClient(boolean ratingClient) {
        putBoolean(ratingClientKey, ratingClient);
    }

    public boolean isRatingClient() {
        return getBoolean(ratingClientKey);
    }

    public void setFirstConnect(boolean firstConnect) {
        putBoolean(firstConnectKey, firstConnect);
    }

    /**
     * The caller supplies the default, so it decides what an install that never wrote this key
     * should mean.
     */
    public boolean isFirstConnect(boolean defValue) {
        return getBoolean(firstConnectKey, defValue);
    }

    public void setLikeFacebook(boolean likeFacebook) {
        putBoolean(likeFacebookKey, likeFacebook);
    }

    public void setRatingLeaveMillis(long millis) {
        putLong(ratingLeaveMillisKey, millis);
    }

    public void setCheckedCountry(String country) {
        putString(checkedCountryKey, country);
    }

    public String getCheckedCountry() {
        return getString(checkedCountryKey);
    }

    public void setCheckedArea(String area) {
        putString(checkedAreaKey, area);
    }

    public String getCheckedArea() {
        return getString(checkedAreaKey);
    }

    public void setCheckedVip(boolean checked) {
        putBoolean(checkedVipKey, checked);
    }

    public boolean isCheckedVip() {
        return getBoolean(checkedVipKey);
    }

    /**
     * As with the first-connect flag, the caller's default applies only while the key has never
     * been written.
     */
    public boolean isCheckedVip(boolean defValue) {
        return getBoolean(checkedVipKey, defValue);
    }

    public void setUpgradeShowTime(long time) {
        putLong(upgradeShowTimeKey, time);
    }

    public long getUpgradeShowTime() {
        return getLong(upgradeShowTimeKey);
    }

    public boolean isShareSuccess() {
        return getBoolean(shareSuccessKey);
    }

    public void setShareSuccess(boolean result) {
        putBoolean(shareSuccessKey, result);
    }


    /**
     * This flag gates all SDK startup in AppContext.initSdks. Until setPolicyAgreed(true) is
     * stored, nothing is initialised.
     */
    public boolean isPolicyAgreed() {
        return getBoolean(policyAgreedKey, false);
    }

    public void setPolicyAgreed(boolean policyAgreed) {
        putBoolean(policyAgreedKey, policyAgreed);
    }

    public boolean isDrawerOpened() {
        return getBoolean(drawerOpenedKey);
    }

    public void setDrawerOpened(boolean opened) {
        putBoolean(drawerOpenedKey, opened);
    }

}
