// Stand-in for the ads SDK's rewarded ad: its load answers later on the main thread, loaded for a
// non-empty ad unit id and failed with code 1 for an empty one; show opens it, grants the reward
// and closes it at once. Like the SDK's, the object is one-time-use: once shown it fails every
// later load with code 1, and a new RewardedAd is needed for the next ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private final String adUnitId;
    private boolean loaded;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.isEmpty() || shown) {
                callback.onRewardedAdFailedToLoad(1);
            } else {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        // Never calls onRewardedAdFailedToShow: an unloaded or already-shown ad still opens,
        // rewards and closes here, where the SDK reports a show failure instead.
        loaded = false;
        shown = true;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
        });
        callback.onRewardedAdClosed();
    }
}
