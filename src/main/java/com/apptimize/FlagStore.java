package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether the user is enrolled in each known test, by test name.
 */
class FlagStore {
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    synchronized void setFlags(Map<String, Boolean> values) {
        flags.clear();
        flags.putAll(values);
    }

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<String, Boolean>(flags);
    }
}
