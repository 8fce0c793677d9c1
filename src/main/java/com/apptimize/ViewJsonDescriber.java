package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identifying details of a watched View for the preview: its id and its depth in the watched tree.
 */
class ViewJsonDescriber extends JSONObject {
    // JSON keys; hidden, blank like the package's others
    static final String ID_KEY = "";
    static final String DEPTH_KEY = "";

    ViewJsonDescriber(ViewWatcher watcher, View view) throws JSONException {
        put(ID_KEY, view.getId());
        put(DEPTH_KEY, watcher.getSelectors().size());
    }
}
