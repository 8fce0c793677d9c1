package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A property change of a visual change: the key of a Binding and the value (in JSON form) it sets.
 */
class Trigger extends Element {
    // JSON keys; hidden, blank like the package's others
    static final String KEY_FIELD = "";
    static final String VALUE_FIELD = "";

    private final String key;
    private final Object value;

    Trigger(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(KEY_FIELD, key);
        json.put(VALUE_FIELD, value);
    }

    /** A property change reports nothing by itself; the experiment it belongs to is reported by its label. */
    @Override
    public Object getEvent() {
        return null;
    }
}
