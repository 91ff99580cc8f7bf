// Stand-in for the ads SDK's ad event listener: every event does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    /** The stand-in's answer to a load: loaded for a non-empty ad unit id, else failed with code 1. */
    void answerLoad(String adUnitId) {
        if (adUnitId.isEmpty()) {
            onAdFailedToLoad(1);
        } else {
            onAdLoaded();
        }
    }
}
