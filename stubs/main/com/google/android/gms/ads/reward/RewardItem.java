// Stand-in for the Google Mobile Ads SDK (AdMob) interface com.google.android.gms.ads.reward.RewardItem:
// the reward handed over when a rewarded video completes (no member of it is read).
package com.google.android.gms.ads.reward;

/**
 * Unlike the SDK's interface, it declares no getType or getAmount.
 */
public interface RewardItem {
}
