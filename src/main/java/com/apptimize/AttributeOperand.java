/*
 * Targeting operand that refers to an attribute by name. Evaluation looks the name up in the
 * evaluation context's ValueSource through TargetingCondition.lookupValue. Serialisation writes
 * only the name, and a missing value is logged with the name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a named value from the evaluation context's {@link ValueSource}.
 */
class AttributeOperand extends Operand {
    // JSON key, blank like the package's other hidden keys
    private static final String KEY = "";
    private final String name;
    private final SessionState parseContext;

    AttributeOperand(final String name, final SessionState parseContext) {
        super(null);
        this.name = name;
        this.parseContext = parseContext;
    }

    @Override
    public Object getValue(final SessionState context) {
        // Resolves against the context passed at evaluation time, not against the parseContext
        // given at construction.
        return TargetingCondition.lookupValue(name, context.getValueSource());
    }

    @Override
    public void writeJson(final JSONObject object) throws JSONException {
        // Only the name is written, so a round trip restores the reference and never a resolved
        // value.
        object.put(KEY, name);
    }

    /** Its values compare as dotted versions; {@link StringParameter} reads the same source as plain strings. */
    @Override
    public boolean reportsVersions(final SessionState context) {
        return true;
    }

    @Override
    public void onMissingValue() {
        // Logs through verboseAlways under TargetingCondition's tag, with the attribute name as
        // the message.
        Logger.verboseAlways(TargetingCondition.TAG, name);
    }
}
