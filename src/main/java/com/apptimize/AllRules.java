/*
 * Each entry of the optional array under KEY goes through TargetingCondition.parse with the
 * session state. A missing array yields the shared DEFAULT, whose conditions are null, while an
 * empty array yields an empty list. writeJson writes only when conditions are non-null, so DEFAULT
 * produces no key, and an explicit empty array is written back as empty.
 */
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
public class AllRules {
    // JSON key, blank like the package's other hidden keys
    private static final String KEY = "";

    /**
     * Shared instance whose null list marks that no conditions were given.
     */
    public static final AllRules DEFAULT = new AllRules(null);

    private final List<TargetingCondition> conditions;

    private AllRules(final List<TargetingCondition> conditions) {
        this.conditions = conditions;
    }

    public static AllRules fromJson(final JSONObject json, final SessionState state) throws JSONException {
        final JSONArray array = json.optJSONArray(KEY);
        if (array == null) {
            return DEFAULT;
        }
        final List<TargetingCondition> conditions = new ArrayList<TargetingCondition>();
        for (int index = 0; index < array.length(); index++) {
            // A non-object entry makes getJSONObject throw JSONException, which fails the whole
            // parse.
            conditions.add(TargetingCondition.parse(array.getJSONObject(index), state));
        }
        // Unmodifiable, so the list handed out by getConditions cannot change the rule set.
        return new AllRules(Collections.unmodifiableList(conditions));
    }

    public void writeJson(final JSONObject json) throws JSONException {
        if (conditions != null) {
            json.put(KEY, TargetingCondition.toJsonArray(conditions));
        }
    }

    public List<TargetingCondition> getConditions() {
        return conditions;
    }
}
