// Stand-in for the ads SDK's reward; the module reads nothing of it.
package com.google.android.gms.ads.rewarded;

/**
 * Empty, unlike the SDK's RewardItem, which has getType and getAmount.
 */
public interface RewardItem {
}
