/*
 * Provides one shared wrapper over the "vip_share_preference" file, which holds VIP flags,
 * subscription price strings, the currency prefix, and refresh timestamps. The private typed
 * helpers wrap single get and put calls, and the public accessors bind each one to a fixed key.
 * Reads fall back to false, "", or -1 unless a default is given. VipSkuDetailsQuery fills in the
 * price fields and refresh time after a successful query, and other code reads them back through
 * the getters.
 */
package co.mellevel.lib.vip.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class VipSharePref {

    private final String KEY_FRESH_SERVERS_TIME = "key_fresh_servers_time";

    private static final String VIP_SHAREPREFERENCE = "vip_share_preference";

    private final String KEY_INVITE_BONUES_SUCCESS = "key_invite_bonues_success";

    private final String KEY_VIP_GUIDE_SHOW = "key_vip_guide_show";

    private final String KEY_VIP_TRYED = "key_vip_tryed";

    private final String KEY_SUB_MONTH_PRICE = "key_sub_month_price";

    private final String KEY_SUB_YEAR_PRICE = "key_sub_year_price";

    private final String KEY_SUB_CURRENCY = "key_sub_currency";

    private final String KEY_REFRESH_SKU_PRICES_TIME = "refresh_sku_prices_time";

    /**
     * Created lazily on the first getInstance call and then reused for the life of the process.
     */
    private static VipSharePref mVipSharePref;

    /**
     * Set once in the private constructor. Every accessor goes through this instance.
     */
    private SharedPreferences sharedPreferences = null;

    private VipSharePref(Context context) {
        sharedPreferences =
                context.getSharedPreferences(VIP_SHAREPREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's Context is used. Later Contexts are ignored. Converting to the
     * application context keeps the singleton from holding a shorter-lived Context such as an
     * Activity.
     */
    public static VipSharePref getInstance(Context context) {
        if (mVipSharePref == null) {
            synchronized (VipSharePref.class) {
                if (mVipSharePref == null) {
                    mVipSharePref = new VipSharePref(context.getApplicationContext());
                }
            }
        }
        return mVipSharePref;
    }

    /**
     * Each put makes its own edit and commits it with apply(). A read that follows at once sees
     * the new value, even before the disk write finishes.
     */
    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    private void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * An empty string means the price has never been stored.
     */
    private String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    private String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    private void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * -1 is the "not stored" marker for ints and longs, so callers can tell an unset value from a
     * stored 0.
     */
    private int getInt(String key) {
        return sharedPreferences.getInt(key, -1);
    }

    private int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    private void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    private long getLong(String key) {
        return sharedPreferences.getLong(key, -1);
    }

    private long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Stores the time under its own key. No getter for it exists in this class.
     */
    public void setFreshServerTime(long value) {
        putLong(KEY_FRESH_SERVERS_TIME, value);
    }

    public void setInviteBonusSuccess(boolean value) {
        putBoolean(KEY_INVITE_BONUES_SUCCESS, value);
    }

    public boolean getInviteBonusSuccess() {
        return getBoolean(KEY_INVITE_BONUES_SUCCESS);
    }

    public boolean getVipGuideShow() {
        return getBoolean(KEY_VIP_GUIDE_SHOW);
    }

    public void setVipGuideShow(boolean show) {
        putBoolean(KEY_VIP_GUIDE_SHOW, show);
    }

    public boolean getVipTryed() {
        return getBoolean(KEY_VIP_TRYED);
    }

    public void setVipTryed(boolean tryed) {
        putBoolean(KEY_VIP_TRYED, tryed);
    }

    public void setSubMonthPrice(String price) {
        putString(KEY_SUB_MONTH_PRICE, price);
    }

    public String getSubMonthPrice() {
        return getString(KEY_SUB_MONTH_PRICE);
    }

    public void setSubYearPrice(String price) {
        putString(KEY_SUB_YEAR_PRICE, price);
    }

    public String getSubYearPrice() {
        return getString(KEY_SUB_YEAR_PRICE);
    }

    public void setSubCurrency(String price) {
        putString(KEY_SUB_CURRENCY, price);
    }

    /**
     * Unlike the other string getters, this one defaults to "US$ " with a trailing space, not to
     * an empty string.
     */
    public String getSubCurrency() {
        return getString(KEY_SUB_CURRENCY, "US$ ");
    }

    public void setFreshSkuPriceTime(long currentTimeMillis) {
        putLong(KEY_REFRESH_SKU_PRICES_TIME, currentTimeMillis);
    }

    public long getFreshSkuPriceTime() {
        // Returns -1 until VipSkuDetailsQuery has recorded a successful response. Callers can
        // compare this value with TIME_INTERVAL_FOR_ONE_DAY to decide when to refresh.
        return getLong(KEY_REFRESH_SKU_PRICES_TIME);
    }
}
