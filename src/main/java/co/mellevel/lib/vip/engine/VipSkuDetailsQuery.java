/*
 * Handles Play Billing SKU-detail responses. On an OK response, it records the time of the query
 * and caches the monthly price, the currency prefix, and a per-month figure for the yearly
 * subscription in VipSharePref. It then passes those three values to the optional listener. Any
 * other response code changes nothing and triggers no callback.
 */
package co.mellevel.lib.vip.engine;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Locale;

public class VipSkuDetailsQuery implements SkuDetailsResponseListener {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long TIME_INTERVAL_FOR_ONE_DAY = 24 * 60 * 60 * 1000L;

    private VipSkuListener mVipSkuListener;

    public VipSkuDetailsQuery(Context context, VipSkuListener mVipSkuListener) {
        // Only the application context is kept, for the VipSharePref lookups in the callback.
        mContext = context.getApplicationContext();
        this.mVipSkuListener = mVipSkuListener;
    }

    private Context mContext;

    /**
     * Divides the micros amount by 1,000,000 and then by 12, formatting with Locale.US. Example:
     * 59,990,000 micros → 59.99 → 4.999… → "5.00", and with the prefix "$" this gives "$5.00". It
     * returns "" when the formatted price is empty.
     */
    private String getMonthlyPriceFrom12Months(SkuDetails skuDetails) {
        String result = "";
        String price = skuDetails.getPrice();
        if (!TextUtils.isEmpty(price)) {
            String unit = getPriceUnit(skuDetails);
            float monthlyPrice = (skuDetails.getPriceAmountMicros() / 1000000f) / 12;
            result = unit + String.format(Locale.US, "%.2f", monthlyPrice);
        }
        return result;
    }

    // Returns the currency prefix before the first digit of the formatted price.
    private String getPriceUnit(SkuDetails skuDetails) {
        // The "US$" fallback applies only when the formatted price string is empty.
        String price = skuDetails.getPrice();
        if (TextUtils.isEmpty(price)) {
            return "US$";
        }
        int index = 0;
        for (; index < price.length(); index++) {
            char ch = price.charAt(index);
            if (Character.isDigit(ch)) {
                break;
            }
        }
        // Example: "US$4.99" stops at index 3, giving "US$". A price with no digits returns the
        // ISO currency code. A price that starts with a digit gives an empty prefix.
        return index == price.length() ? skuDetails.getPriceCurrencyCode() : price.substring(0, index);
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            VipSharePref sharePref = VipSharePref.getInstance(mContext);
            // The refresh time is saved before the list is scanned, so it is updated even when no
            // known SKU is returned.
            sharePref.setFreshSkuPriceTime(System.currentTimeMillis());
            String subMonth = null;
            String subYear = null;
            String priceCurrency = null;
            for (SkuDetails skuDetails : skuDetailsList) {
                // Two ids are accepted for the monthly plan. If both are present, the later one in
                // the list overwrites the stored price and currency.
                if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_month1")
                        || TextUtils.equals(skuDetails.getSku(), "vip_1_month")) {
                    subMonth = skuDetails.getPrice();
                    priceCurrency = getPriceUnit(skuDetails);
                    sharePref.setSubMonthPrice(subMonth);
                    sharePref.setSubCurrency(priceCurrency);
                } else if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_year1")
                        || TextUtils.equals(skuDetails.getSku(), "vip_12_months")) {
                    // The yearly entry is cached as a per-month figure, not as the full yearly
                    // price. An empty result is not saved, so the previously cached value stays.
                    subYear = getMonthlyPriceFrom12Months(skuDetails);
                    if (!TextUtils.isEmpty(subYear)) {
                        sharePref.setSubYearPrice(subYear);
                    }
                }
            }
            // Any of the three values can be null when the matching SKU was not in the response.
            if (null != mVipSkuListener) {
                mVipSkuListener.onQueryComplete(subYear, subMonth, priceCurrency);
            }
        }
    }

    public interface VipSkuListener {
        void onQueryComplete(String subYearPrice, String subMonthPrice, String priceCurrency);
    }
}
