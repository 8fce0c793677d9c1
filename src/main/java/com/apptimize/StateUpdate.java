/*
 * Immutable snapshot of metrics at one version: the constructor copies both maps and wraps the
 * copies read-only, so later changes to the caller's maps never show through and the getters' maps
 * reject modification.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The metrics at one version of the store's state.
 */
final class StateUpdate {
    private final long version;
    private final Map<String, Double> metricValues;
    private final Map<String, Integer> metricCounts;

    StateUpdate(long version, Map<String, Double> metricValues, Map<String, Integer> metricCounts) {
        this.version = version;
        this.metricValues = Collections.unmodifiableMap(new HashMap<String, Double>(metricValues));
        this.metricCounts = Collections.unmodifiableMap(new HashMap<String, Integer>(metricCounts));
    }

    long getVersion() {
        return version;
    }

    Map<String, Double> getMetricValues() {
        return metricValues;
    }

    Map<String, Integer> getMetricCounts() {
        return metricCounts;
    }
}
