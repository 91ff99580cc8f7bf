// Stand-in for the ads SDK's full-screen ad: its load answers later on the main thread, loaded for
// a non-empty ad unit id and failed with code 1 for an empty one; show opens and closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private String adUnitId = "";
    private AdListener listener = new AdListener() {
    };

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> listener.answerLoad(adUnitId));
    }

    public void show() {
        // Fires even when no ad has loaded, where the SDK's show does nothing.
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
