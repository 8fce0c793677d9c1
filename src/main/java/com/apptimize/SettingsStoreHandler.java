/*
 * A Loader that saves the manager's experiments map, from name to a set of strings, as one JSON
 * object of name to array under the manager's logTag key. setValue rebuilds the map and swaps it
 * into the manager under the manager's monitor, and getValue turns it back into JSON. shouldDelete
 * reports the stored entry as removable when the map is empty.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Loads and saves the settings manager's experiment content names.
 */
final class SettingsStoreHandler implements Loader<JSONObject> {
    private final SettingsManager manager;

    SettingsStoreHandler(SettingsManager manager) {
        this.manager = manager;
    }

    @Override
    public String getKey() {
        return SettingsManager.logTag;
    }

    @Override
    public void setValue(JSONObject value) {
        // A null value leaves this map empty, so loading nothing clears the manager's experiments.
        final Map<String, Set<String>> loaded = new HashMap<String, Set<String>>();
        if (value != null) {
            final Iterator<String> names = value.keys();
            while (names.hasNext()) {
                final String name = names.next();
                // optJSONArray gives null for a value that isn't an array. The loop guard then
                // keeps the name with an empty set.
                final JSONArray array = value.optJSONArray(name);
                final Set<String> streams = new HashSet<String>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    // Duplicate elements collapse in the set.
                    streams.add(array.optString(i));
                }
                loaded.put(name, streams);
            }
        }
        synchronized (manager) {
            // The whole map is replaced in one assignment under the manager's monitor, so code
            // synchronized on the manager never sees it half-built.
            manager.experiments = Collections.unmodifiableMap(loaded);
        }
    }

    @Override
    public Object getValue() throws JSONException {
        final JSONObject value = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : manager.getExperiments().entrySet()) {
            // Element order in each array follows the set's iteration order.
            value.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return value;
    }

    @Override
    public boolean shouldDelete() {
        // True when the map is empty, e.g. right after setValue received null.
        return manager.getExperiments().isEmpty();
    }
}
