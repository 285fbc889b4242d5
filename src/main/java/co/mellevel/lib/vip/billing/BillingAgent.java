/*
 * Runs in-app purchases for the premium plan. BillingAgent is one shared instance tied to a stack
 * of FragmentActivity objects, and it drives BillingManager to query purchases and launch purchase
 * flows. UpdateListener receives billing results and caches purchase lists for
 * PurchaseUpdatedListener subscribers. For each purchase token it then cleans up, skips, or starts
 * a VerifyOrderThread, which posts the purchase with user and device details to the server,
 * records the result through OrderManager, stores the returned VIP info and consumes one-time
 * products. Timestamps in billing.prefs, keyed by purchase token, limit how often a token is
 * resent. Dialogs use the most recently added activity and appear only after a purchase flow has
 * been started.
 */
package co.mellevel.lib.vip.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.engine.VipFactory;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.interfaces.VipInterface;
import co.mellevel.lib.vip.utils.VipUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * BillingAgent is responsible for billing service.
 * It uses {@link BillingManager} to query purchases and launch purchase flows,
 * and sends new purchases to the server for verification.
 */

public class BillingAgent implements LifecycleObserver {
    private static final String TAG = "BillingAgent";
    private static final boolean DEBUG = false;

    /**
     * Service type codes sent to the server as "service_type" by VerifyOrderThread; some other
     * SKUs send the literal values 30, 180, 365 or 2 instead.
     */
    @SuppressWarnings("unused")
    public static final int SERVICE_TYPE_SUB_MONTH = 1;
    public static final int SERVICE_TYPE_SUB_YEAR = 3;
    @SuppressWarnings("unused")
    public static final int SERVICE_TYPE_TRY_MONTH = 100007;

    /**
     * Shared preferences file that holds the billing-availability flag and, under each purchase
     * token used as a key, the time in milliseconds when verification of that token last started.
     */
    public static final String PREF_FILE_BILLING = "billing.prefs";
    private static final String KEY_PREMIUM_PLAN_FEEDBACK = "premium_plan_default_feedback";
    private static final String REMOTE_KEY_PREMIUM_PLAN_FEEDBACK_CONFIG = "premium_plan_feedback_config";
    private static final String PREF_IS_BILLING_AVAILABLE = "is_billing_available";
    /**
     * Timing rules used in onPurchasesUpdated: a token that is not pending verification may be
     * resent 60 seconds after its last start, while a token still pending is resent only after 120
     * seconds.
     */
    private static final long VERIFY_SINGLE_ORDER_TIMEOUT = 120000L;
    private static final long VERIFY_SAME_ORDER_FREEZING_TIME = 60000L;
    /**
     * Mutable label sent as the "from" statistic, and only for the trial subscription purchase.
     */
    public static String sPurchaseFrom = "";

    private BillingManager mBillingManager;
    /**
     * Shared instance, created lazily in getInstance and cleared in onDestroy once no activity
     * remains.
     */
    private static BillingAgent billingAgent;
    /**
     * Purchase request saved while the billing service was not connected;
     * onBillingClientSetupFinished replays it after a setup result of OK.
     */
    private String mPendingSkuId;
    private String mPendingOldSkuId;
    private String mPendingSkuType;
    private Dialog mBillingProcessDialog;
    private Dialog mRetryDialog;
    private AlertDialog mServiceUnavailableDialog;
    /**
     * Gate for every show-dialog method. It is set only when a purchase flow is started and
     * cleared on any activity destroy, so background purchase updates show no dialogs until a
     * purchase has been initiated.
     */
    private boolean mAllowShowDialog = false;
    /**
     * Activities in registration order; the last entry supplies the context for dialogs, toasts,
     * stats and UI-thread posts.
     */
    private LinkedList<FragmentActivity> mActivities = new LinkedList<>();

    /**
     * Copy of the last non-empty purchase list. It stays null until the first non-empty update, so
     * a listener added earlier receives null.
     */
    private List<Purchase> mCachedPurchaseList;
    private List<PurchaseUpdatedListener> mPurchaseUpdatedListeners = new ArrayList<>();

    /**
     * Registers the first activity and observes its lifecycle, then builds the BillingManager that
     * reports back through UpdateListener.
     */
    private BillingAgent(FragmentActivity activity) {
        UpdateListener updateListener = new UpdateListener();
        if (!mActivities.contains(activity)) {
            mActivities.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }

        mBillingManager = new BillingManager(activity, updateListener);
    }

    /**
     * Returns the shared agent, creating it with this activity when none exists. Each new activity
     * is appended once and observed, so its ON_RESUME and ON_DESTROY events reach this agent; lazy
     * creation uses no locking.
     */
    public static BillingAgent getInstance(@NonNull FragmentActivity activity) {
        if (billingAgent == null) {
            billingAgent = new BillingAgent(activity);
        }

        if (!billingAgent.mActivities.contains(activity)) {
            billingAgent.mActivities.addLast(activity);
            activity.getLifecycle().addObserver(billingAgent);
        }
        return billingAgent;
    }

    /**
     * Add purchases information listener.
     * The listener will get the cached purchase data immediately after registered.
     */
    public void addPurchaseUpdatedListener(PurchaseUpdatedListener listener) {
        // Null and duplicate listeners are ignored; a new listener is called at once with the
        // cached list, which may still be null.
        if (listener != null && !mPurchaseUpdatedListeners.contains(listener)) {
            mPurchaseUpdatedListeners.add(listener);
            listener.purchaseUpdated(mCachedPurchaseList);
        }
    }

    /**
     * Remove purchases information listener.
     */
    public void removePurchaseUpdatedListener(PurchaseUpdatedListener listener) {
        if (listener != null) {
            mPurchaseUpdatedListeners.remove(listener);
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Purchases are queried again on each resume only when the billing client reports OK; the
        // result arrives through UpdateListener.onPurchasesUpdated.
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
            mBillingManager.queryPurchases();
        }

        if (!mActivities.isEmpty()) {
            BonusThread.checkPendingBonusToVerify(mActivities.getLast());
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Any destroy turns dialogs off and removes the most recently added activity from the
        // stack, then stops observing it.
        mAllowShowDialog = false;
        FragmentActivity activity = mActivities.pollLast();
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
        }

        // When no activity remains, the billing connection is torn down and the singleton cleared,
        // so the next getInstance builds a fresh agent and BillingManager.
        if (mActivities.isEmpty()) {
            if (mBillingManager != null) {
                mBillingManager.destroy();
            }
            billingAgent = null;
        }
    }

    /**
     * Query current purchases.
     */
    public void queryPurchases() {
        if (mBillingManager != null) {
            mBillingManager.queryPurchases();
        }
    }

    @SuppressWarnings("unused")
    public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType,
                                     final List<String> skuList, final SkuDetailsResponseListener listener) {
        if (mBillingManager != null) {
            mBillingManager.querySkuDetailsAsync(itemType, skuList, listener);
        }
    }

    /**
     * Hide all billing dialogs after a purchase has been verified.
     */
    @SuppressWarnings("unused")
    @SuppressLint("InflateParams")
    private void showPremiumCongratsDialog() {
        // Called from VerifyOrderThread on its worker thread, so the dismissals are posted to the
        // UI thread of the latest activity.
        if (!mActivities.isEmpty()) {
            final Activity activity = mActivities.getLast();
            if (mAllowShowDialog && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBillingProcessDialog();
                        hideRetryDialog();
                        hideGooglePlayServiceUnavailableDialog();
                    }
                });
            }
        }
    }

    private void showBillingProcessDialog() {
        // One dialog instance is reused. It is shown only when it is not already visible, an
        // activity exists, that activity is not finishing and dialogs are allowed.
        if ((mBillingProcessDialog == null || !mBillingProcessDialog.isShowing()) && !mActivities.isEmpty()) {
            Activity activity = mActivities.getLast();
            if (!activity.isFinishing() && mAllowShowDialog) {
                if (mBillingProcessDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_dlg_transform, null);
                    TextView messageView = (TextView) dialogView.findViewById(R.id.vip_transform_message);
                    TextView titleView = (TextView) dialogView.findViewById(R.id.vip_transform_title);
                    messageView.setText(activity.getString(R.string.transform_vip_msg));
                    titleView.setText(activity.getString(R.string.transform_vip_title));
                    builder.setView(dialogView);
                    mBillingProcessDialog = builder.create();
                    // The back key can cancel this dialog, but a touch outside it cannot.
                    mBillingProcessDialog.setCanceledOnTouchOutside(false);
                }
                // The other two billing dialogs are closed first so only one is visible;
                // exceptions thrown by show are ignored.
                try {
                    hideGooglePlayServiceUnavailableDialog();
                    hideRetryDialog();
                    mBillingProcessDialog.show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Posted to the UI thread because VerifyOrderThread calls it from a worker thread. The field
     * is cleared, so the next showBillingProcessDialog inflates a new dialog.
     */
    private void hideBillingProcessDialog() {
        if (!mActivities.isEmpty()) {
            Activity activity = mActivities.getLast();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBillingProcessDialog != null && mBillingProcessDialog.isShowing()) {
                        try {
                            mBillingProcessDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                        mBillingProcessDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Launch the purchase flow and report the click.
     */
    public void initiatePurchaseFlow(String skuId, @BillingClient.SkuType String skuType) {
        // Delegates with no old SKU, then reports the click statistic with the SKU as its type.
        initiatePurchaseFlow(skuId, null, skuType);
        if (!mActivities.isEmpty()) {
            StatUtil.sendStat(mActivities.getLast(), "vip_purchase_click", "type", skuId);
        }
    }

    public void initiatePurchaseFlow(String skuId, String oldSkuId, @BillingClient.SkuType String skuType) {
        if (!mActivities.isEmpty()) {
            Activity activity = mActivities.getLast();
            // Turning dialogs on here lets the progress, retry and service dialogs appear for the
            // purchase that follows.
            mAllowShowDialog = true;
            // With a connected service the flow starts now; a non-empty old SKU is handed over as
            // a one-element list.
            if (mBillingManager != null && mBillingManager.isBillingServiceConnected()) {
                if (TextUtils.isEmpty(oldSkuId)) {
                    mBillingManager.initiatePurchaseFlow(activity, skuId, skuType);
                } else {
                    ArrayList<String> oldSkuIdList = new ArrayList<>();
                    oldSkuIdList.add(oldSkuId);
                    mBillingManager.initiatePurchaseFlow(activity, skuId, oldSkuIdList, skuType);
                }
                mPendingSkuId = null;
                mPendingSkuType = null;
            } else {
                // Otherwise the request is remembered and a toast is shown;
                // onBillingClientSetupFinished replays the request after a later OK setup.
                mPendingSkuId = skuId;
                mPendingSkuType = skuType;
                mPendingOldSkuId = oldSkuId;
                Toast.makeText(activity, R.string.tips_service_not_ready, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Defaults to true when no setup result has been stored; onBillingClientSetupFinished stores
     * false only for BILLING_UNAVAILABLE.
     */
    public boolean isBillingFeatureAvailable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_IS_BILLING_AVAILABLE, true);
    }

    /**
     * Treats every SKU as a subscription except vpn_day_30 and vpn_day_180. For example,
     * vpn_sub_year gives true and vpn_day_30 gives false. Only SKUs that give false are consumed.
     */
    private static boolean isProductSubs(String skuId) {
        return !TextUtils.equals(skuId, "vpn_day_30")
                &&!TextUtils.equals(skuId, "vpn_day_180");
    }

    /**
     * Runs on the caller's thread, and clears the field even when the dialog was not showing.
     */
    private void hideRetryDialog() {
        if (mRetryDialog != null && mRetryDialog.isShowing()) {
            try {
                mRetryDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        mRetryDialog = null;
    }

    /**
     * Shown when verification throws. Retry shows progress and starts a new VerifyOrderThread for
     * the same purchase, which also refreshes that token's timestamp; the other button opens the
     * feedback screen.
     */
    private void showRetryDialog(final Purchase purchase) {
        if (!mActivities.isEmpty()) {
            final Activity activity = mActivities.getLast();
            if (!activity.isFinishing() && mAllowShowDialog) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBillingProcessDialog();
                        hideRetryDialog();
                        hideGooglePlayServiceUnavailableDialog();
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    showBillingProcessDialog();
                                    new VerifyOrderThread(activity, BillingAgent.this, purchase).start();
                                } else {
                                    // Preset feedback text: the built-in default is replaced by
                                    // the remote value whenever the remote config object exists.
                                    // When the resulting text is empty, the preset extras are
                                    // skipped.
                                    String defaultFb = "Can't become VIP after payment.";
                                    JSONObject config = FirebaseConfigManager.getFirebaseConfigs(REMOTE_KEY_PREMIUM_PLAN_FEEDBACK_CONFIG);
                                    if (config != null) {
                                        defaultFb = config.optString(KEY_PREMIUM_PLAN_FEEDBACK);
                                    }
                                    Intent feedbackIntent = new Intent(activity, ACFeedbackActivity.class);
                                    // User id and token are attached only when a user is loaded.
                                    if (VpnData.user != null) {
                                        feedbackIntent.putExtra("user_id", VpnData.user.mVpnId);
                                        feedbackIntent.putExtra("token", VpnData.user.userToken);
                                    }

                                    if (!TextUtils.isEmpty(defaultFb)) {
                                        feedbackIntent.putExtra("default_expand_item", defaultFb);
                                        feedbackIntent.putExtra("fb_source", 9);
                                    }

                                    activity.startActivity(feedbackIntent);
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.transform_error_title);
                        builder.setMessage(R.string.error_charge_failed);
                        builder.setPositiveButton(R.string.transform_retry, listener);
                        builder.setNegativeButton(R.string.transform_feedback, listener);
                        // Not cancelable, so the user must choose retry or feedback.
                        builder.setCancelable(false);
                        mRetryDialog = builder.show();

                        // Advances UrlGenerator to its next server each time this dialog is shown.
                        UrlGenerator.moveNextServer();
                    }
                });
            }
        }
    }

    /**
     * Consumption is posted to the UI thread and tried only while the service is connected; the
     * result returns through onConsumeFinished. If the service is not connected, the token stays
     * in OrderManager's pending-consumed set.
     */
    private void consumePurchase(final Purchase purchase) {
        if (!mActivities.isEmpty()) {
            Activity activity = mActivities.getLast();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBillingManager.isBillingServiceConnected()) {
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    }
                }
            });
        }
    }

    /**
     * Unlike hideBillingProcessDialog, this runs on the caller's thread and keeps the field when
     * the dialog is not showing.
     */
    private void hideGooglePlayServiceUnavailableDialog() {
        if (mServiceUnavailableDialog != null && mServiceUnavailableDialog.isShowing()) {
            try {
                mServiceUnavailableDialog.dismiss();
            } catch (Exception ignored) {
            }
            mServiceUnavailableDialog = null;
        }
    }

    private void showGooglePlayServiceUnavailableDialog() {
        // Built once and reused. Retry shows progress and calls startServiceConnection, and
        // onBillingClientSetupFinished hides the progress dialog when a setup result arrives.
        if ((mServiceUnavailableDialog == null || !mServiceUnavailableDialog.isShowing()) && !mActivities.isEmpty()) {
            Activity activity = mActivities.getLast();
            if (mAllowShowDialog && !activity.isFinishing()) {
                if (mServiceUnavailableDialog == null) {
                    mServiceUnavailableDialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.vip_google_play_service_unavailable)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mBillingManager != null) {
                                        showBillingProcessDialog();
                                        mBillingManager.startServiceConnection();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            }).create();
                    mServiceUnavailableDialog.setCanceledOnTouchOutside(false);
                }

                try {
                    hideRetryDialog();
                    hideBillingProcessDialog();
                    mServiceUnavailableDialog.show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * BillingUpdateListener
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        /**
         * Each setup result closes the progress dialog and rewrites the availability flag: false
         * for BILLING_UNAVAILABLE and true for any other code, error codes included.
         */
        @Override
        public void onBillingClientSetupFinished(int resultCode) {
            hideBillingProcessDialog();
            if (!mActivities.isEmpty()) {
                Activity activity = mActivities.getLast();
                if (resultCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                    Map<String, String> param = new HashMap<>();
                    param.put("country", VipUtil.getCountryCode(activity));
                    StatAgent.onEvent(activity, "vip_billing_service_unavailable", param);
                    activity.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE)
                            .edit().putBoolean(PREF_IS_BILLING_AVAILABLE, false).apply();
                } else {
                    activity.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE)
                            .edit().putBoolean(PREF_IS_BILLING_AVAILABLE, true).apply();
                }

                // A disconnected result lets the user retry the connection from a dialog.
                if (resultCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                    showGooglePlayServiceUnavailableDialog();
                }

                // Resume a purchase flow that was requested before the service was connected.
                if (resultCode == BillingClient.BillingResponse.OK
                        && !activity.isFinishing()
                        && !TextUtils.isEmpty(mPendingSkuId)
                        && !TextUtils.isEmpty(mPendingSkuType)) {
                    // Replays the saved request; the pending fields are cleared afterwards so it
                    // runs only once from here.
                    initiatePurchaseFlow(mPendingSkuId, mPendingOldSkuId, mPendingSkuType);
                    mPendingSkuId = null;
                    mPendingSkuType = null;
                    mPendingOldSkuId = null;
                }
            }
        }

        /**
         * On OK the token leaves both the pending-consumed and verified sets; any other result
         * leaves both sets unchanged.
         */
        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
            if (!mActivities.isEmpty()) {
                Activity activity = mActivities.getLast();
                if (result == BillingClient.BillingResponse.OK) {
                    // The purchase is consumed, it is no longer pending
                    OrderManager.removeOrderPendingConsumed(activity, token);
                    // Remove this order from verified orders
                    OrderManager.removeVerifiedOrder(activity, token);
                }
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Null or empty updates are ignored, so the cache and listeners keep the previous
            // list.
            if (purchases == null || purchases.isEmpty()) {
                return;
            }

            // The list is copied before caching, and every registered listener receives the same
            // copy.
            mCachedPurchaseList = new ArrayList<>(purchases);
            for (PurchaseUpdatedListener listener : mPurchaseUpdatedListeners) {
                listener.purchaseUpdated(mCachedPurchaseList);
            }

            if (mActivities.isEmpty()) {
                return;
            }
            Activity activity = mActivities.getLast();

            for (Purchase purchase : purchases) {
                // Marks the trial as used the first time a trial subscription purchase is seen.
                if (("vpn_sub_1month_trial".equals(purchase.getSku()))
                        && !VipSharePref.getInstance(activity).getVipTryed()) {
                    VipSharePref.getInstance(activity).setVipTryed(true);
                }

                // A verified order that is illegal, or whose user is already VIP, only needs cleaning up.
                if (OrderManager.isVerifiedOrder(activity, purchase.getPurchaseToken())
                        && (OrderManager.isIllegalOrder(activity, purchase.getPurchaseToken()) || VpnData.isVipUser())) {
                    // One-time products are consumed again
                    if (!isProductSubs(purchase.getSku())) {
                        // The token is marked pending-consumed before consumeAsync, so a
                        // successful onConsumeFinished can clear it.
                        OrderManager.addOrderPendingConsumed(activity, purchase.getPurchaseToken());
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    }

                    // If this order is also in pendingVerifyOrders, remove it
                    if (OrderManager.isPendingVerifyOrder(activity, purchase.getPurchaseToken())) {
                        OrderManager.removePendingVerifyOrder(activity, purchase.getPurchaseToken());
                    }

                    // Continue to next order in the list
                    continue;
                }

                // Verification runs only when billing support is reported; otherwise the purchase
                // is left untouched for this update.
                if (VpnData.isBillingSupported()) {
                    // Time when verification of this token was last started
                    SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
                    // timeRecord is 0 for a token never sent, which makes the elapsed time huge,
                    // so the first sighting always passes the check below.
                    long timeRecord = prefs.getLong(purchase.getPurchaseToken(), 0);

                    // Verify unless the same token was sent within the freezing time,
                    // or it is still pending and the single order timeout has not passed yet.
                    if (!OrderManager.isPendingVerifyOrder(activity, purchase.getPurchaseToken())
                            && System.currentTimeMillis() - timeRecord > VERIFY_SAME_ORDER_FREEZING_TIME
                            || System.currentTimeMillis() - timeRecord > VERIFY_SINGLE_ORDER_TIMEOUT) {
                        Map<String, String> param = new HashMap<>();
                        param.put("country", VipUtil.getCountryCode(activity));
                        if ("vpn_sub_1month_trial".equals(purchase.getSku())) {
                            param.put("from", sPurchaseFrom);
                        }
                        StatAgent.onEvent(activity, "vip_purchase_success", param);
                        // Save the token of the order which our server is verifying
                        OrderManager.addPendingVerifyOrder(activity, purchase.getPurchaseToken());

                        // The progress dialog appears only if dialogs are allowed.
                        showBillingProcessDialog();

                        // Then send the purchase to our server to verify
                        VerifyOrderThread mVerifyThread = new VerifyOrderThread(activity, BillingAgent.this, purchase);
                        // The thread's constructor writes the token's start time, which the timing
                        // check above reads on the next update.
                        mVerifyThread.start();
                    }
                }
            }
        }

        @Override
        public void onGoogleServiceUnavailable() {
            // Play services problems use the same retry-connection dialog as a disconnected setup.
            showGooglePlayServiceUnavailableDialog();
        }

        @Override
        public void onPlayConsoleError(int code) {
            // A toast appears only if the progress dialog was showing; the error code and country
            // are reported in every case where an activity exists.
            if (!mActivities.isEmpty()) {
                Activity activity = mActivities.getLast();
                if (mBillingProcessDialog != null && mBillingProcessDialog.isShowing()) {
                    hideBillingProcessDialog();
                    Toast.makeText(activity, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
                }
                Map<String, String> params = new HashMap<>();
                params.put("error_code", String.valueOf(code));
                params.put("country", VipUtil.getCountryCode(activity));
                StatAgent.onEvent(activity, "play_billing_console_error", params);
            }
        }
    }

    /**
     * VerifyOrderTask:
     * Sends one purchase together with its signature to the server for verification.
     */
    private static class VerifyOrderThread extends Thread {
        /**
         * Response fields: the numeric result code and the optional VIP data object.
         */
        private static final String KEY_CODE = "code";
        private static final String KEY_DATA = "data";

        /**
         * The application context keeps the thread from holding the activity. The agent is held
         * weakly, so after the agent is cleared the UI calls are skipped.
         */
        private Context mContext;
        private WeakReference<BillingAgent> mBillingAgent;
        private Purchase mPurchase;

        /**
         * The timestamp is written at construction, on the calling thread, before start is called.
         */
        VerifyOrderThread(Context context, BillingAgent agent, Purchase purchase) {
            this.mContext = context.getApplicationContext();
            this.mBillingAgent = new WeakReference<>(agent);
            this.mPurchase = purchase;

            // Mark time when verification of this purchase is started
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
            prefs.edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
        }

        private void sendVerifiedBroadcast() {
            // Announces a successful verification with a broadcast whose action comes from
            // VipUtil.getVipAction.
            Intent intent = new Intent(VipUtil.getVipAction(mContext, "vip_order_verified"));
            mContext.sendBroadcast(intent);
        }

        @Override
        public void run() {
            super.run();
            VpnUtils.setupApiServer();

            try {
                JSONObject jData = new JSONObject();
                // Ids and token are included only when a user is loaded.
                if (VpnData.user != null) {
                    jData.put("uid", VpnData.user.mVpnId);
                    jData.put("token", VpnData.user.userToken);
                    jData.put("user_id", VpnData.user.mRealId);
                }

                // Maps the SKU to service_type. The three month SKUs give 1, vpn_sub_year1 and
                // vip_12_months give 3, the trial gives 100007, vpn_day_30 and vpn_day_180 send 30
                // and 180, vpn_sub_year sends 365, and any other SKU sends 2.
                switch (mPurchase.getSku()) {
                    case "vpn_sub_month":
                    case "vpn_sub_month1":
                    case "vip_1_month": {
                        jData.put("service_type", SERVICE_TYPE_SUB_MONTH);
                        break;
                    }
                    case "vpn_sub_year1":
                    case "vip_12_months": {
                        jData.put("service_type", SERVICE_TYPE_SUB_YEAR);
                        break;
                    }
                    case "vpn_sub_1month_trial": {
                        jData.put("service_type", SERVICE_TYPE_TRY_MONTH);
                        break;
                    }
                    case "vpn_day_30": {
                        jData.put("service_type", 30);
                        break;
                    }
                    case "vpn_day_180": {
                        jData.put("service_type", 180);
                        break;
                    }
                    case "vpn_sub_year": {
                        jData.put("service_type", 365);
                        break;
                    }
                    default: {
                        jData.put("service_type", 2);
                        break;
                    }
                }

                jData.put("orderId", mPurchase.getOrderId());
                jData.put("packageName", mPurchase.getPackageName());
                jData.put("productId", mPurchase.getSku());
                jData.put("purchaseTime", mPurchase.getPurchaseTime());
                jData.put("purchaseToken", mPurchase.getPurchaseToken());

                jData.put("data_signature", mPurchase.getSignature());

                // Device and connection information of the current user
                jData.put("app_version", VipUtil.getVersionName(mContext));
                jData.put("gms_version", VipUtil.getVersionName(mContext, "com.google.android.gms"));
                jData.put("sys_version", VipUtil.getSysVersion());
                // Root and VPN connection states are sent as strings, not booleans.
                jData.put("isRoot", String.valueOf(VipUtil.isRoot()));
                jData.put("country", VipUtil.getCountryCode(mContext));
                VpnAgent vpnAgent = VpnAgent.getInstance();
                boolean isConnected = vpnAgent.isConnected();
                jData.put("vpn_connected", String.valueOf(isConnected));
                if (isConnected) {
                    VpnServer server = vpnAgent.getCurrentServer();
                    if (server != null) {
                        jData.put("vpn_country", server.country);
                    }
                }

                // Posted to the BUY method URL; any network, JSON or missing-field failure from
                // here on jumps to the catch block.
                String vipMethodUrl = VipFactory.getVipHelper().getVipMethodUrl(VipInterface.Method.BUY);
                String response = HttpsClient.getInstance().post(
                        vipMethodUrl,
                        jData
                );

                // Parsing comes before any bookkeeping, so an unparseable answer leaves the token
                // pending and leads to the retry dialog.
                JSONObject jsonResp = new JSONObject(response);
                // The server answered, mark this order as a verified order
                OrderManager.addVerifiedOrder(mContext, mPurchase.getPurchaseToken());
                // Remove the order from pending verify orders
                OrderManager.removePendingVerifyOrder(mContext, mPurchase.getPurchaseToken());

                // getInt throws when "code" is missing, which reaches the catch block after the
                // order has already been marked verified.
                int code = jsonResp.getInt(KEY_CODE);
                BillingAgent billingAgent = mBillingAgent.get();
                // Success: code 0, or code 2 with an expire time that is not yet passed
                JSONObject jsonData = jsonResp.optJSONObject(KEY_DATA);
                // An answer without "data" (e.g. an illegal order) leaves jsonData null.
                // Code 2 counts as success only if the expire time passes isUnexpired.
                if (code == 0 || (code == 2 && jsonData != null && isUnexpired(jsonData.optLong("expire_time")))) {
                    // The success statistic and congratulation step run only for a user who was
                    // not VIP before this answer.
                    if (!VpnData.isVipUser()) {
                        Map<String, String> param = new HashMap<>();
                        param.put("country", VipUtil.getCountryCode(mContext));
                        param.put("type", mPurchase.getSku());
                        StatAgent.onEvent(mContext, "vip_purchase_change_ok", param);

                        if (billingAgent != null) {
                            billingAgent.showPremiumCongratsDialog();
                        }
                    }

                    // Read with getJSONObject, so a code 0 answer without "data" throws into the
                    // catch block.
                    VipInfo vipInfo = new Gson().fromJson(jsonResp.getJSONObject("data").toString(), VipInfo.class);
                    // The server-side user id is adopted only while the local one is still 0.
                    if (jsonData != null && VpnData.user != null && VpnData.user.mRealId == 0 ) {
                        VpnData.user.mRealId = jsonData.optInt("user_id");
                    }
                    if (VpnData.user != null) {
                        VpnData.user.setVipInfo(vipInfo);
                    }
                    // The updated user is saved before the broadcast, so receivers read the new
                    // VIP info.
                    VpnUtils.saveUser(mContext, VpnData.user);
                    sendVerifiedBroadcast();
                } else {
                    // Every other answer is a failure; for example, code 2 with an expiry outside
                    // the current month ends up here.
                    Map<String, String> param = new HashMap<>();
                    param.put("country", VipUtil.getCountryCode(mContext));
                    param.put("type", mPurchase.getSku());
                    param.put("message", String.valueOf(code));
                    StatAgent.onEvent(mContext, "vip_purchase_change_fail", param);

                    // These codes mark the order as illegal
                    if (code == 6 || code == 4 || code == 3) {
                        OrderManager.addIllegalOrder(mContext, mPurchase.getPurchaseToken());
                    }
                }

                // One-time products are consumed after verification, subscriptions are not.
                if (!isProductSubs(mPurchase.getSku())) {
                    // Mark the order can be consumed
                    OrderManager.addOrderPendingConsumed(mContext, mPurchase.getPurchaseToken());
                    // This runs after either branch, so a one-time purchase is consumed after a
                    // failed or illegal answer as well as a successful one.
                    if (billingAgent != null) {
                        billingAgent.consumePurchase(mPurchase);
                    }
                }

                // Progress is hidden after every answer that was handled; on the catch path, the
                // retry dialog hides it instead.
                if (billingAgent != null) {
                    billingAgent.hideBillingProcessDialog();
                }
            } catch (Exception e) {
                // A token whose answer was never parsed stays pending, so onPurchasesUpdated
                // resends it automatically only after 120 seconds, or sooner through Retry.
                if (mBillingAgent.get() != null) {
                    mBillingAgent.get().showRetryDialog(mPurchase);
                }

                Map<String, String> param = new HashMap<>();
                param.put("country", VipUtil.getCountryCode(mContext));
                param.put("type", mPurchase.getSku());
                StatAgent.onEvent(mContext, "vip_purchase_change_fail", param);
            }
        }


        /**
         * Compares calendar fields in the default time zone. It returns true only when the expiry
         * falls in the current year and month on today or a later day. Example: expiry on the 20th
         * and today the 18th gives 21 > 18, true; today the 21st gives 21 > 21, false; an expiry
         * in the next month gives false because the months differ; a missing expire_time of 0
         * gives false.
         */
        private boolean isUnexpired(long expireTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(expireTime);
            int expireYear = calendar.get(Calendar.YEAR);
            int expireMonth = calendar.get(Calendar.MONTH);
            int expireDay = calendar.get(Calendar.DATE);

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DATE);

            return expireYear == currentYear && expireMonth == currentMonth && expireDay + 1 > currentDay;
        }
    }
}
