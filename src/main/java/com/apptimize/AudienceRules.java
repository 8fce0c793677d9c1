package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "any" conditions of a config-tree element: one of them matching forces the element on.
 */
public class AudienceRules {
    // JSON key, blank like the package's other hidden keys
    private static final String KEY = "";

    public static final AudienceRules DEFAULT = new AudienceRules(Collections.<Condition2>emptyList());

    private final List<Condition2> conditions;

    private AudienceRules(final List<Condition2> conditions) {
        this.conditions = conditions;
    }

    public static AudienceRules fromJson(final JSONObject json, final SessionState state) throws JSONException {
        final JSONArray array = json.optJSONArray(KEY);
        if (array == null) {
            return DEFAULT;
        }
        final List<Condition2> conditions = new ArrayList<Condition2>();
        for (int index = 0; index < array.length(); index++) {
            conditions.add(Condition2.parse(array.getJSONObject(index), state));
        }
        return new AudienceRules(Collections.unmodifiableList(conditions));
    }

    public void writeJson(final JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(KEY, Condition2.toJsonArray(conditions));
        }
    }

    public List<Condition2> getConditions() {
        return conditions;
    }
}
