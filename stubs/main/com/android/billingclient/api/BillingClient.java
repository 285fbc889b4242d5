// Stand-in for the Google Play Billing Library 1.x class com.android.billingclient.api.BillingClient:
// a store that answers on the main thread (never inside the call). It connects; lists the products
// asked for at the prices of its catalogue (by the billing period the product id names); answers
// unpaid: the account owns nothing, and a purchase flow ends with USER_CANCELED and no purchase.
// Only a test's own call to addTestPurchase makes a flow for that product end with that purchase,
// which the account then owns until it is consumed. No network.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Purchases a test set up, by product id: the next flow for that product ends with it. */
    private static final Map<String, Purchase> sTestPurchases = new HashMap<>();
    /** What the account owns, by product type. */
    private static final Map<String, List<Purchase>> sOwned = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * For tests only (nothing in the app calls it): the next purchase flow for the purchase's
     * product ends with this purchase.
     */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (sOwned) {
            sTestPurchases.put(purchase.getSku(), purchase);
        }
    }

    /** For tests only: forget every purchase set up or owned. */
    public static void clearTestPurchases() {
        synchronized (sOwned) {
            sTestPurchases.clear();
            sOwned.clear();
        }
    }

    /**
     * The context is ignored here; the library binds to the store's billing service through it,
     * but this stub talks to no service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This always ends in OK on a later main-thread turn, and onBillingServiceDisconnected is
     * never called here; the library reports the service's actual state.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int isFeatureSupported(@FeatureType String feature) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        // Subscriptions are always reported as supported without asking any store, and every other
        // feature string gets FEATURE_NOT_SUPPORTED.
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /**
     * The activity is ignored and no purchase screen opens; the library starts the store's
     * purchase UI from it.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (TextUtils.isEmpty(params.getSku()) || TextUtils.isEmpty(params.getSkuType())) {
            return BillingResponse.DEVELOPER_ERROR;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase;
                synchronized (sOwned) {
                    purchase = sTestPurchases.remove(params.getSku());
                    if (purchase != null) {
                        owned(params.getSkuType()).add(purchase);
                    }
                }
                if (purchase == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        synchronized (sOwned) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned(skuType)));
        }
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                try {
                    for (String sku : params.getSkusList()) {
                        // Any product id gets a catalogue price here; the library lists only the
                        // products the store defines and leaves unknown ids out.
                        long micros = catalogPriceMicros(sku);
                        details.add(new SkuDetails(new JSONObject()
                                .put("productId", sku)
                                .put("type", params.getSkuType())
                                .put("price", String.format(Locale.US, "US$%.2f", micros / 1000000d))
                                .put("price_amount_micros", micros)
                                .put("price_currency_code", "USD")
                                .toString()));
                    }
                } catch (JSONException e) {
                    listener.onSkuDetailsResponse(BillingResponse.ERROR, null);
                    return;
                }
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int responseCode = BillingResponse.ITEM_NOT_OWNED;
                synchronized (sOwned) {
                    for (List<Purchase> purchases : sOwned.values()) {
                        for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
                            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                                it.remove();
                                responseCode = BillingResponse.OK;
                            }
                        }
                    }
                }
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> purchases = sOwned.get(skuType);
        if (purchases == null) {
            purchases = new ArrayList<>();
            sOwned.put(skuType, purchases);
        }
        return purchases;
    }

    /**
     * The stand-in store's catalogue: a US$ price by the billing period the product id names.
     */
    private static long catalogPriceMicros(String sku) {
        if (sku.contains("year") || sku.contains("12_months")) {
            return 47990000L;
        } else if (sku.contains("180")) {
            return 24990000L;
        } else if (sku.contains("week")) {
            return 1990000L;
        }
        return 4990000L;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
