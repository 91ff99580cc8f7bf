// Stand-in for the APICloud engine's module base class: only the members the modules call.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The page's Activity. */
    public Context context() {
        return webView.getContext();
    }

    /** Adds the view to the page; this stand-in has one frame and no scrolling, so it is placed by lp alone. */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams lp, String fixedOn, boolean fixed) {
        webView.addView(view, lp);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams lp, String fixedOn, boolean fixed, boolean needVerScroll) {
        insertViewToCurWindow(view, lp, fixedOn, fixed);
    }
}
