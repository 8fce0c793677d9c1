/*
 * Condition on one string, serialized under VALUE_KEY; a null value yields an empty object, as
 * JSONObject.put removes a key given null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StringCondition extends Condition {
    private final String value;

    StringCondition(final String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(VALUE_KEY, value);
    }
}
