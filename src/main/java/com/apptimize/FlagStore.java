/*
 * Both methods hold the object's lock, and each set replaces the ValueMap outright instead of
 * editing it.
 */
package com.apptimize;

import java.util.Map;

/**
 * Whether the user is enrolled in each known test, by test name: one {@link ValueMap}, which each walk of the
 * config tree replaces.
 */
class FlagStore {
    private ValueMap flags = new ValueMap();

    synchronized void setFlags(Map<String, Boolean> values) {
        flags = new ValueMap(values);
    }

    synchronized Map<String, Boolean> getFlags() {
        return flags.getValues();
    }
}
