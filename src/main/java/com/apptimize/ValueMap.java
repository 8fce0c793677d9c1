/*
 * Immutable map from string keys to booleans that converts to and from JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ValueMap {
    private Map<String, Boolean> values = Collections.emptyMap();

    public ValueMap() {
    }

    public ValueMap(Map<String, Boolean> values) {
        // Copies before wrapping, so later changes to the caller's map do not show here, and
        // getValues hands out only this unmodifiable map.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public static ValueMap fromJson(JSONObject obj) {
        return new ValueMap(JsonUtil.parseMap(obj, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    public Map<String, Boolean> getValues() {
        return this.values;
    }
}
