package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.utils.VipUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "BillingManager";
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Holds -1 until the first setup attempt reports back, then the last setup response code.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    private Context mApplicationContext;
    private BillingClient mBillingClient;

    private boolean mIsServiceConnected;
    /**
     * Entries are never removed here, so each token is consumed at most once per manager.
     */
    private Set<String> mTokensToBeConsumed;
    private String mBase64EncodedPublicKey;

    /**
     * Only one pending SKU query is kept; a later query made before connecting replaces an earlier
     * one.
     */
    private Runnable mSkuQueryRequestRunnable;

    /**
     * Verified purchases build up across updates; only a successful full purchase query clears
     * them.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the item was finished
     */
    public interface BillingUpdatesListener {

        void onBillingClientSetupFinished(int errorCode);

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onGoogleServiceUnavailable();

        void onPlayConsoleError(int paymentResult);
    }

    /**
     * Listener for the Billing client state to become connected
     */
    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Keeps only the application context. A missing IAB_APPKEY meta-data is ignored here.
     * Connecting starts at once, and a successful setup runs queryPurchases.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mApplicationContext = activity.getApplicationContext();
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mApplicationContext).setListener(this).build();
        try {
            mBase64EncodedPublicKey = VipUtil.getMetaData(mApplicationContext, "IAB_APPKEY");
        } catch (Exception ignored) {
        }

        startServiceConnection();
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Each purchase is kept only if its signature verifies. The listener then gets the whole
        // accumulated list, not just this batch.
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            if (mApplicationContext != null) {
                Map<String, String> params = new HashMap<>();
                params.put("country", VipUtil.getCountryCode(mApplicationContext));
                StatAgent.onEvent(mApplicationContext, "vip_purchase_cancel", params);
            }

        } else {
            if (mApplicationContext != null) {
                Map<String, String> params = new HashMap<>();
                params.put("country", VipUtil.getCountryCode(mApplicationContext));
                params.put("error_code", String.valueOf(responseCode));
                StatAgent.onEvent(mApplicationContext, "vip_purchase_fail", params);
            }
            // -1 is this class's own not-initialized code, reported as the service being
            // unavailable rather than as a store error.
            if (responseCode == BILLING_MANAGER_NOT_INITIALIZED) {
                mBillingUpdatesListener.onGoogleServiceUnavailable();

            } else {
                mBillingUpdatesListener.onPlayConsoleError(responseCode);
            }
        }
    }

    public void initiatePurchaseFlow(Activity activity, final String skuId, @BillingClient.SkuType final String billingType) {
        initiatePurchaseFlow(activity, skuId, null, billingType);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final Activity activity, final String skuId, final ArrayList<String> oldSkus, final @BillingClient.SkuType String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).setOldSkus(oldSkus).build();
                final int responseCode = mBillingClient.launchBillingFlow(activity, params);
                // These two codes go to onPlayConsoleError; any other non-OK code is reported as
                // the service being unavailable.
                if (responseCode == -2 || responseCode == 5) {
                    mBillingUpdatesListener.onPlayConsoleError(responseCode);
                } else if (responseCode != BillingClient.BillingResponse.OK) {
                    mBillingUpdatesListener.onGoogleServiceUnavailable();
                }
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * The connection is ended only if the client is ready. Once the client is cleared, the null
     * context stops startServiceConnection from building a new one.
     */
    public void destroy() {
        mSkuQueryRequestRunnable = null;
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mIsServiceConnected = false;
        }
        mApplicationContext = null;

    }

    /**
     * Unlike the other requests, this never starts a reconnect. When disconnected, it waits for
     * the next successful setup.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {

        // Runs right away when connected, otherwise once the setup has finished
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                });
            }
        };

        if (mIsServiceConnected) {
            queryRequest.run();

        } else {
            mSkuQueryRequestRunnable = queryRequest;
        }
    }

    /**
     * Duplicate tokens are dropped before any request, so the listener gets at most one
     * onConsumeFinished per token.
     */
    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Handles the purchase
     * <p>Note: Notice that for each purchase, we check if signature is valid on the client.
     * See {@link Security#verifyPurchase(String, String, String)}
     * </p>
     *
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // Purchases that fail verification are dropped without notice.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }

        mPurchases.add(purchase);
    }

    /**
     * The result goes through onPurchasesUpdated with OK, so purchases are verified and the
     * listener notified as for a live update.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            if (result.getResponseCode() == BILLING_MANAGER_NOT_INITIALIZED) {
                mBillingUpdatesListener.onGoogleServiceUnavailable();
            } else {
                mBillingUpdatesListener.onPlayConsoleError(result.getResponseCode());
            }
            return;
        }

        // Clearing first makes the listener's list hold only this query's purchases.
        mPurchases.clear();
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());

    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        // Uses the client directly with no reconnect; the client must be non-null.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    return;
                }
                // Subscription purchases are merged into the in-app result's list. A subscription
                // error is ignored, so the in-app response code alone decides success.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult != null && subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        if (subscriptionResult.getPurchasesList() != null && !subscriptionResult.getPurchasesList().isEmpty()) {
                            purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                        }
                    }
                }

                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * After setup succeeds, stored purchases are queried again.
     */
    void startServiceConnection() {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }
    /**
     * Starts up BillingClient setup process asynchronously. You will be notified through the
     * {@link BillingUpdatesListener#onBillingClientSetupFinished(int)} listener when the setup process is complete.
     *
     * @param executeOnSuccess This runnable will be executed once the connection to the Billing
     *                         services is established
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // After destroy has cleared both client and context, this returns without notifying
        // anyone.
        if (mBillingClient == null) {
            if (mApplicationContext == null) {
                return;
            }
            mBillingClient = BillingClient.newBuilder(mApplicationContext).setListener(this).build();
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // The listener hears every setup result, failures included. The code is recorded
                // only after any queued work has run.
                mBillingUpdatesListener.onBillingClientSetupFinished(billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;

                    // The success runnable runs before a pending SKU query, and the client checks
                    // skip both if destroy ran meanwhile. A failed setup leaves the pending query
                    // in place for the next attempt.
                    if (executeOnSuccess != null && mBillingClient != null) {
                        executeOnSuccess.run();
                    }

                    if (mSkuQueryRequestRunnable != null && mBillingClient != null) {
                        mSkuQueryRequestRunnable.run();
                    }
                    mSkuQueryRequestRunnable = null;
                }
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    boolean isBillingServiceConnected() {
        return mIsServiceConnected;
    }

    /**
     * Runs the request right away if the service is connected, otherwise after reconnecting
     *
     * @param runnable to execute after connection
     */
    private void executeServiceRequest(Runnable runnable) {
        // While disconnected, each call starts its own connection attempt and runs the request
        // only if setup succeeds; otherwise the request is dropped.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Sanity check that the public key placeholder was replaced
        if (mBase64EncodedPublicKey.contains("CONSTRUCT_YOUR"))
            throw new RuntimeException("Please update your app's public key at: mBase64EncodedPublicKey");
        // An IOException from the check counts as unverified.
        boolean verified = false;
        try {
            verified = Security.verifyPurchase(mBase64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
        }

        return verified;
    }
}
