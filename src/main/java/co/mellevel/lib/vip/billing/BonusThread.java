/*
 * Claims a bonus for the current user by posting the action and amount to the bonus endpoint on a
 * worker thread. The returned remaining bytes and time are added to the user, who is then saved,
 * and a verified-order broadcast is sent. When no user is loaded, start queues the claim in the
 * "billing.prefs" string set instead, merging amounts per action. checkPendingBonusToVerify later
 * turns that queue into one retry thread, which does not queue itself again on failure. Results
 * reach the listener through a Handler created in the constructor, so the constructing thread must
 * have a Looper.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.util.GsonUtil;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.engine.VipFactory;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.interfaces.VipInterface;
import co.mellevel.lib.vip.module.VpnBonus;
import co.mellevel.lib.vip.utils.VipUtil;

import com.google.gson.JsonSyntaxException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BonusThread extends Thread {
    private static final boolean DEBUG = false;
    private static final String TAG = "BonusThread";
    public static final String BONUS_ACTION_SHARE = "bonus_action_share";
    private static final String PREF_KEY_BONUS_SET_TO_VERIFY = "key_bonus_set_to_verify";
    private Context context;
    protected String action;
    private Map<String, Object> extra;
    private Handler handler;
    private GetBonusListener listener;
    private int amount = -1;
    /**
     * When true, a failed request is not queued again, so a retried claim cannot feed back into
     * the queue.
     */
    private boolean isRetry = false;

    public interface GetBonusListener {
        void onGetBonus(VpnBonus bonus);
    }

    /**
     * isRetry is unboxed into the field, so passing null throws NullPointerException.
     */
    public BonusThread(final Context con, final String action, final Map<String, Object> extra, GetBonusListener listener, int amount, Boolean isRetry) {
        context = con.getApplicationContext();
        this.action = action;
        this.extra = extra;
        handler = new Handler();
        this.listener = listener;
        this.amount = amount;
        this.isRetry = isRetry;
    }

    @Override
    public synchronized void start() {
        // run reads its request fields from VpnData.user, so without a user the claim is stored
        // for later; this happens even when amount is not positive.
        if (VpnData.user == null) {
            addVerifyingBonus();
            return;
        }
        // A zero or negative amount starts nothing, so run never executes and the listener is
        // never called.
        if (amount > 0)
            super.start();
    }

    /**
     * Entries are stored as "action,amount". The amount is added to the entry of the same action:
     * "share,3" with amount 2 becomes "share,5". A new action gets its own entry; other entries
     * are kept unchanged.
     */
    private void addVerifyingBonus() {
        Set<String> bonusSet = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                .getStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, new HashSet<String>());
        if (bonusSet.isEmpty()) {
            // The set returned by getStringSet must not be modified, so a copy is made before
            // adding.
            bonusSet = new HashSet<>(bonusSet);
            bonusSet.add(action + "," + amount);
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit()
                    .putStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, bonusSet).apply();
        } else {
            Set<String> newSet = new HashSet<>();
            boolean merged = false;
            for (String item : bonusSet) {
                boolean appended = false;
                String[] arr = item.split(",");
                // Entries that do not split into exactly two parts, such as an action containing a
                // comma, are kept as they are and never merged.
                if (arr.length == 2) {
                    if (TextUtils.equals(action, arr[0])) {
                        try {
                            // If the stored amount is not a number, the entry is kept unchanged
                            // and the new amount is added as a separate entry for the same action.
                            int queueAmount = Integer.parseInt(arr[1]);
                            newSet.add(action + "," + (queueAmount + amount));
                            appended = true;
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
                if (!appended) {
                    newSet.add(item);
                }
                merged |= appended;
            }
            if (!merged) {
                newSet.add(action + "," + amount);
            }
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit()
                    .putStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, newSet).apply();
        }
    }

    @Override
    public void run() {
        VpnBonus bonus = null;
        StatUtil.sendStat(context, "vip_bonus_change_start", "type", action);
        try {
            JSONObject objects = new JSONObject();
            objects.put("uid", VpnData.user.mVpnId);
            objects.put("token", VpnData.user.userToken);
            objects.put("user_id", VpnData.user.mRealId);
            objects.put("amount", amount);
            objects.put("action", action);
            objects.put("package_name", context.getPackageName());
            // Extra keys are written after the standard fields, so a key such as amount or action
            // replaces the value set above.
            if (extra != null) {
                for (String key : extra.keySet()) {
                    objects.put(key, extra.get(key));
                }
            }
            String url = VipFactory.getVipHelper().getVipMethodUrl(VipInterface.Method.BONUS);
            String json = HttpsClient.getInstance().post(url, objects);
            bonus = GsonUtil.gson2Bean(json, VpnBonus.class);

            // A null bonus skips crediting, the broadcast and the listener, but it is not treated
            // as a failure, so nothing is queued.
            if (bonus != null) {
                VpnData.user.addRemain(bonus.getRemainBytes(), bonus.getRemainTime());
                VpnUtils.saveUser(context, VpnData.user);
                // For the share action, a positive time bonus marks the invite as succeeded and
                // broadcasts, a zero one only marks it, and a negative one does neither; every
                // other action always broadcasts.
                if (BONUS_ACTION_SHARE.equals(action)) {
                    if (bonus.getRemainTime() > 0) {
                        VipSharePref.getInstance(context).setInviteBonusSuccess(true);
                        sendVerifiedBroadcast(context);
                    } else if (bonus.getRemainTime() == 0) {
                        VipSharePref.getInstance(context).setInviteBonusSuccess(true);
                    }
                } else {
                    sendVerifiedBroadcast(context);
                }
                StatUtil.sendStat(context, "vip_bonus_change_ok", "type", action);
            }
        } catch (Exception e) {
            // A JsonSyntaxException is never queued; other failures are queued for a later attempt
            // unless this run is already a retry.
            if (!(e instanceof JsonSyntaxException) && !isRetry) {
                addVerifyingBonus();
            }
            StatUtil.sendStat(context, "vip_bonus_change_fail", "type", action);
        }
        if (bonus != null) {
            final VpnBonus result = bonus;
            // The listener runs on the Handler's thread rather than on this worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onGetBonus(result);
                    }
                }
            });
        }
    }

    private void sendVerifiedBroadcast(Context context) {
        Intent broadcast = new Intent(VipUtil.getVipAction(context, "vip_order_verified"));
        context.sendBroadcast(broadcast);
    }

    static void checkPendingBonusToVerify(Context context) {
        if (VpnData.user == null) {
            return;
        }
        Set<String> bonusSet = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                .getStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, null);
        String action = null;
        int amount = 0;
        // Amounts from every well-formed entry are summed into one claim, and action ends up
        // holding the value of the last such entry in iteration order.
        if (bonusSet != null && !bonusSet.isEmpty()) {
            for (String item : bonusSet) {
                String[] arr = item.split(",");
                if (arr.length == 2) {
                    action = arr[0];
                    try {
                        amount += Integer.parseInt(arr[1]);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        // The queue is cleared before the retry is submitted; because the retry has isRetry true,
        // a failure there does not put the amount back.
        if (!TextUtils.isEmpty(action)) {
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                    .edit().remove(PREF_KEY_BONUS_SET_TO_VERIFY).apply();
            ThreadPoolManager.getInstance().addTask(new BonusThread(context, action, null, null, amount, true));
        }
    }
}
