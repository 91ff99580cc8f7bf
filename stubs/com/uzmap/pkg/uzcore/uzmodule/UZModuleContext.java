// Stand-in for the APICloud engine's script call: the call's parameters, read with org.json's opt*
// methods, and the script's callback, which the engine supplies by implementing success.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UZModuleContext extends JSONObject {

    private final Context context;

    public UZModuleContext(Context context, JSONObject params) throws JSONException {
        super(params.toString());
        this.context = context;
    }

    /** The page's Activity. */
    public Context getContext() {
        return context;
    }

    /** Hands ret to the script's callback for this call; isLast tells the script no more will come. */
    public abstract void success(JSONObject ret, boolean isLast);
}
