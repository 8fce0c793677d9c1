package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "all" conditions of a config-tree element: every one must match for the element to apply.
 * Null conditions (none given) always pass.
 */
public class SessionRules {
    // JSON key, blank like the package's other hidden keys
    private static final String KEY = "";

    public static final SessionRules DEFAULT = new SessionRules(null);

    private final List<Condition2> conditions;

    private SessionRules(final List<Condition2> conditions) {
        this.conditions = conditions;
    }

    public static SessionRules fromJson(final JSONObject json, final SessionState state) throws JSONException {
        final JSONArray array = json.optJSONArray(KEY);
        if (array == null) {
            return DEFAULT;
        }
        final List<Condition2> conditions = new ArrayList<Condition2>();
        for (int index = 0; index < array.length(); index++) {
            conditions.add(Condition2.parse(array.getJSONObject(index), state));
        }
        return new SessionRules(Collections.unmodifiableList(conditions));
    }

    public void writeJson(final JSONObject json) throws JSONException {
        if (conditions != null) {
            json.put(KEY, Condition2.toJsonArray(conditions));
        }
    }

    public List<Condition2> getConditions() {
        return conditions;
    }
}
