// Stand-in for the APICloud engine's page view: only what the modules use. The real engine hosts a
// web page here; this one is a plain layout that the host shows and the modules add views to.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.widget.RelativeLayout;

public class UZWebView extends RelativeLayout {

    public UZWebView(Context context) {
        super(context);
        UZResourcesIDFinder.context = context.getApplicationContext();
    }
}
