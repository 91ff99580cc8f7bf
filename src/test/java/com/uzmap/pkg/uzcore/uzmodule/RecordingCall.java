/*
 * Records what a module sends to a script callback: success stores a deep copy of each answer and
 * its isLast flag at the same index, and events() lists the answers' event types in order.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A script call whose callback keeps a copy of every answer and its last flag. */
public class RecordingCall extends UZModuleContext {

    public final List<JSONObject> answers = new ArrayList<>();
    public final List<Boolean> lasts = new ArrayList<>();

    public RecordingCall(Context context, String params) throws JSONException {
        super(context, new JSONObject(params));
    }

    @Override
    public synchronized void success(JSONObject ret, boolean isLast) {
        try {
            // Copied through toString, so later changes the module makes to ret leave the recorded
            // answer as it was sent.
            answers.add(new JSONObject(ret.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        lasts.add(isLast);
    }

    /** The event_type of each answer, in order. */
    public synchronized List<String> events() {
        List<String> events = new ArrayList<>();
        for (JSONObject answer : answers) {
            // An answer without event_type gives an empty string, so the list stays aligned index
            // for index with answers.
            events.add(answer.optString("event_type"));
        }
        return events;
    }
}
