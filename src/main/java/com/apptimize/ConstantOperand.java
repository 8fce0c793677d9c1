/*
 * An operand whose value is the fixed string it was built with, whatever the session; it writes
 * that string under KEY and logs it at verbose level when a value is missing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConstantOperand extends Operand {
    // JSON key, blank like the package's other hidden keys
    private static final String KEY = "";
    private final String constant;

    ConstantOperand(final String constant) {
        super(null);
        this.constant = constant;
    }

    @Override
    public Object getValue(final SessionState context) {
        return constant;
    }

    @Override
    public void writeJson(final JSONObject object) throws JSONException {
        object.put(KEY, constant);
    }

    @Override
    public void onMissingValue() {
        Logger.verboseAlways(TargetingCondition.TAG, constant);
    }
}
