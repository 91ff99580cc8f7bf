// Stand-in for the ads SDK's banner view: an empty view whose load answers later on the main
// thread, loaded for a non-empty ad unit id and failed with code 1 for an empty one.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A plain View here, while the SDK's AdView is a ViewGroup that holds the ad.
 */
public class AdView extends View {

    private String adUnitId = "";
    private AdListener listener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    /** The stand-in draws nothing, so the size only names the kind of banner. */
    public void setAdSize(AdSize adSize) {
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
}
