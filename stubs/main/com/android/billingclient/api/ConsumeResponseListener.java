// Stand-in for the Google Play Billing Library 1.x interface
// com.android.billingclient.api.ConsumeResponseListener: the answer to a consume request.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
