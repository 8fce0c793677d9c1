/*
 * Parsed like AllRules, but a missing array maps to DEFAULT with an empty list instead of null, so
 * getConditions never returns null. writeJson skips empty lists, so a missing key and an explicit
 * empty array are both written back with no key.
 */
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
public class AnyRules {
    // JSON key, blank like the package's other hidden keys
    private static final String KEY = "";

    /**
     * Shared empty instance; with no conditions, nothing can force the element on.
     */
    public static final AnyRules DEFAULT = new AnyRules(Collections.<TargetingCondition>emptyList());

    private final List<TargetingCondition> conditions;

    private AnyRules(final List<TargetingCondition> conditions) {
        this.conditions = conditions;
    }

    public static AnyRules fromJson(final JSONObject json, final SessionState state) throws JSONException {
        final JSONArray array = json.optJSONArray(KEY);
        if (array == null) {
            return DEFAULT;
        }
        final List<TargetingCondition> conditions = new ArrayList<TargetingCondition>();
        for (int index = 0; index < array.length(); index++) {
            // A non-object entry throws JSONException and fails the whole parse.
            conditions.add(TargetingCondition.parse(array.getJSONObject(index), state));
        }
        // Unmodifiable, so the list from getConditions cannot alter the rules.
        return new AnyRules(Collections.unmodifiableList(conditions));
    }

    public void writeJson(final JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(KEY, TargetingCondition.toJsonArray(conditions));
        }
    }

    public List<TargetingCondition> getConditions() {
        return conditions;
    }
}
