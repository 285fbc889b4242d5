// Stand-in for the Google Play Billing Library 1.x interface
// com.android.billingclient.api.BillingClientStateListener: the connection's callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
