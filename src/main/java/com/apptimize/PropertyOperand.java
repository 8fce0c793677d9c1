/*
 * An Operand whose value is looked up by name in the current configuration's extras each time it
 * is read; it writes only that name to JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names one of the URL templates among the configuration's extras.
 */
class PropertyOperand extends Operand {
    // JSON key, blank like the package's other hidden keys
    private static final String KEY = "";
    private final String property;

    PropertyOperand(final String property) {
        super(null);
        this.property = property;
    }

    @Override
    public Object getValue(final SessionState context) {
        // The lookup runs on every call, so a newly set configuration is seen at once.
        return context.getConfiguration().extras.get(property);
    }

    @Override
    public void writeJson(final JSONObject object) throws JSONException {
        object.put(KEY, property);
    }

    @Override
    public void onMissingValue() {
        // Logged verbosely under the targeting condition's tag, with only the property name.
        Logger.verboseAlways(TargetingCondition.TAG, property);
    }

    static String propertyOf(final PropertyOperand operand) {
        return operand.property;
    }
}
