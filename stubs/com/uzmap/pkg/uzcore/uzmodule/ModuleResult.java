// Stand-in for the APICloud engine's return value of a *_sync method.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {

    private final JSONObject json;

    public ModuleResult(JSONObject json) {
        this.json = json;
    }

    /** The JSON handed back to the script. */
    @Override
    public String toString() {
        return json.toString();
    }
}
