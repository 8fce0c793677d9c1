/*
 * Subclasses say how the value is read from a SessionState, how it is written to JSON, and how its
 * absence is reported. Version comparison is off unless a subclass overrides reportsVersions.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The left-hand side of a {@link TargetingCondition}: where the compared value comes from.
 */
abstract class Operand {

    Operand(final Object access) {
    }

    public abstract Object getValue(SessionState context);

    public abstract void writeJson(JSONObject object) throws JSONException;

    /** Logs that {@link #getValue} found nothing. */
    public abstract void onMissingValue();

    /** Whether string values of this operand compare as dotted versions. */
    public boolean reportsVersions(final SessionState context) {
        return false;
    }
}
