/*
 * Keeps four sets of strings in one private SharedPreferences file: verified order ids, pending
 * SKU entries, orders waiting to be consumed, and illegal order ids. Every add or remove reads the
 * stored set, copies it into a new HashSet, changes the copy, and writes it back with apply() only
 * when membership actually changed. Every query reads the stored set without copying. Each method
 * opens the preferences file itself, so callers need only a Context and can call the methods in
 * any order.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class OrderManager {

    /**
     * Public, so other code can open the same file by name and see these sets.
     */
    public static final String PREF_FILE_BILLING = "billing.prefs";

    /**
     * Key for the pending product sku set.
     */
    private static final String PREF_VIP_PENDING_SKU = "pending_sku";

    /**
     * Key for the pending orders to consume.
     */
    private static final String PREF_ORDER_PENDING_CONSUMED = "order_pending_consumed";


    /**
     * Key for the verified orders are stored in set.
     */
    private static final String PREF_VIP_FINISHED_ORDER = "finished_order";

    /**
     * Key for the billing availability flag.
     */
    private static final String PREF_IS_BILLING_AVAILABLE = "is_billing_available";

    /**
     * The set from getStringSet is copied before it is changed, because SharedPreferences does not
     * allow changing the returned instance and may not persist such a change. A new instance is
     * written back instead.
     */
    public static void addVerifiedOrder(Context context, String orderId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> old = preferences.getStringSet(PREF_VIP_FINISHED_ORDER, new HashSet<String>());
        Set<String> oldQueue = new HashSet<>(old);
        // add returns false for an id that is already stored, so a duplicate causes no write.
        // apply() updates memory at once and writes to disk in the background.
        if (oldQueue.add(orderId)) {
            preferences.edit().putStringSet(PREF_VIP_FINISHED_ORDER, oldQueue).apply();
        }
    }

    public static void removeVerifiedOrder(Context context, String orderId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> old = preferences.getStringSet(PREF_VIP_FINISHED_ORDER, new HashSet<String>());
        Set<String> oldQueue = new HashSet<>(old);
        // Removing an id that is not stored returns false and skips the write.
        if (oldQueue.remove(orderId)) {
            preferences.edit().putStringSet(PREF_VIP_FINISHED_ORDER, oldQueue).apply();
        }
    }

    /**
     * Read-only, so the stored set is used as is. With no saved set, the empty default gives
     * false.
     */
    public static boolean isVerifiedOrder(Context context, String orderId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> queue = preferences.getStringSet(PREF_VIP_FINISHED_ORDER, new HashSet<String>());
        return queue.contains(orderId);
    }

    /**
     * Stores whatever string the caller passes, under the pending-SKU key, with the same
     * copy-then-write steps as the verified set.
     */
    public static void addPendingVerifyOrder(Context context, String skuDetails) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> old = preferences.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<String>());
        Set<String> oldSoldSkuQueue = new HashSet<>(old);
        if (oldSoldSkuQueue.add(skuDetails)) {
            preferences.edit().putStringSet(PREF_VIP_PENDING_SKU, oldSoldSkuQueue).apply();
        }
    }

    public static void removePendingVerifyOrder(Context context, String skuDetails) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> old = preferences.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<String>());
        Set<String> oldSoldSkuQueue = new HashSet<>(old);
        if (oldSoldSkuQueue.remove(skuDetails)) {
            preferences.edit().putStringSet(PREF_VIP_PENDING_SKU, oldSoldSkuQueue).apply();
        }
    }

    public static boolean isPendingVerifyOrder(Context context, String skuDetails) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> skuQueue = preferences.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<String>());
        return skuQueue.contains(skuDetails);
    }

    /**
     * True as soon as the pending set holds at least one entry, whatever that entry is.
     */
    public static boolean hasPendingVerifyOrders(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingQueue = preferences.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<String>());
        return !pendingQueue.isEmpty();
    }


    /**
     * Takes no order id. It reports true if any order at all is waiting in the pending-consumed
     * set.
     */
    public static boolean isOrderPendingConsumed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingQueue = preferences.getStringSet(PREF_ORDER_PENDING_CONSUMED, new HashSet<String>());
        return !pendingQueue.isEmpty();
    }

    public static void addOrderPendingConsumed(Context context, String orderId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> old = preferences.getStringSet(PREF_ORDER_PENDING_CONSUMED, new HashSet<String>());
        Set<String> oldQueue = new HashSet<>(old);
        if (oldQueue.add(orderId)) {
            preferences.edit().putStringSet(PREF_ORDER_PENDING_CONSUMED, oldQueue).apply();
        }
    }

    public static void removeOrderPendingConsumed(Context context, String orderId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> old = preferences.getStringSet(PREF_ORDER_PENDING_CONSUMED, new HashSet<String>());
        Set<String> oldQueue = new HashSet<>(old);
        if (oldQueue.remove(orderId)) {
            preferences.edit().putStringSet(PREF_ORDER_PENDING_CONSUMED, oldQueue).apply();
        }
    }

    /**
     * Key for the illegal-order set. This class only adds to it and queries it.
     */
    private static final String PREF_ORDER_ILLEAGAL = "pref_order_illeagal";

    /**
     *  记录不合法订单id
     */
    public static void addIllegalOrder(Context context, String orderId) {
        // Same copy, add, and write-if-changed steps as addVerifiedOrder, so adding the same id
        // twice writes once.
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> old = preferences.getStringSet(PREF_ORDER_ILLEAGAL, new HashSet<String>());
        Set<String> oldQueue = new HashSet<>(old);
        if (oldQueue.add(orderId)) {
            preferences.edit().putStringSet(PREF_ORDER_ILLEAGAL, oldQueue).apply();
        }
    }

    /**
     * False when nothing has been stored under the illegal-order key.
     */
    public static boolean isIllegalOrder(Context context, String orderId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> queue = preferences.getStringSet(PREF_ORDER_ILLEAGAL, new HashSet<String>());
        return queue.contains(orderId);
    }

    private static final String KEY_PREMIUM_PLAN_FEEDBACK = "premium_plan_default_feedback";

    private static final String REMOTE_KEY_PREMIUM_PLAN_FEEDBACK_CONFIG = "premium_plan_feedback_config";

}
