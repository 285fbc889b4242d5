// Stand-in for the Google Play Billing Library 1.x interface
// com.android.billingclient.api.SkuDetailsResponseListener: the answer to a product query.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
