/*
 * A FrameLayout that holds one TextView, built in code by the constructor used for layout
 * inflation. setNativeAd copies the ad's headline into that view, so the view shows text only
 * after an ad has been set.
 */
package com.cynovio.jike_admob_aar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Native ad template held by mo_zygooglead_activity_container; shows the ad's headline.
 */
public class TemplateView extends FrameLayout {

    private final TextView headlineView;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headlineView = new TextView(context);
        addView(headlineView);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        headlineView.setText(nativeAd.getHeadline());
    }
}
