/*
 * Base of bucketing rules. fromJson picks the subclass by whether the JSON has the value key, and
 * toJson writes the rule back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucketing rule of a {@link PayloadConfig}: one input of the hash that puts a user in a bucket.
 * A rule with a value hashes that value ({@link StringCondition}); one without hashes the user's id
 * ({@link BytesCondition}).
 */
abstract class Condition {
    // JSON key, blank like the package's other hidden keys
    static final String VALUE_KEY = "";

    static Condition fromJson(final JSONObject json) throws JSONException {
        // Any JSON without the key, an empty object included, becomes a BytesCondition.
        if (json.has(VALUE_KEY)) {
            return new StringCondition(json.getString(VALUE_KEY));
        }
        return new BytesCondition();
    }

    abstract JSONObject toJson() throws JSONException;
}
