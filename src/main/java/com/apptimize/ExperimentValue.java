/*
 * Base of the typed values: subclasses supply the value and its type, and this class writes the
 * key, the default flag and the value into the node's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node that gives a named variable (or code block) its value.
 */
public abstract class ExperimentValue extends Node {
    private final String key;
    private final boolean usesDefault;

    protected ExperimentValue(final String key, final boolean usesDefault,
                              final AnyRules anyRules, final AllRules allRules) {
        super(anyRules, allRules);
        this.key = key;
        this.usesDefault = usesDefault;
    }

    public String getKey() {
        return key;
    }

    /** Whether the app's default value stands in for this one. */
    public boolean usesDefault() {
        return usesDefault;
    }

    public abstract Object getValue();

    /** The Java type of {@link #getValue()}. */
    public abstract Class<?> getType();

    @Override
    protected void applyJson(final JSONObject json) throws JSONException {
        json.put(KEY_KEY, key);
        json.put(DEFAULT_KEY, usesDefault);
        // With org.json, putting a null value removes the key, so a null value leaves no value
        // entry.
        json.put(VALUE_KEY, getValue());
    }
}
