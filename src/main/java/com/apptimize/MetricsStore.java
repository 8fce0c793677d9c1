/*
 * Keeps metric values and per-key tracking counts behind the object's lock. Every recorded change
 * bumps version, so an uploader can compare it with sentVersion to see whether anything is unsent.
 * setMetric replaces a value, addMetric adds to it, and recordTestRun only counts under the test
 * id. All three stop changing state after shutdown.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's metrics: each one's value and how often it was tracked, versioned for upload.
 */
class MetricsStore {
    private final Map<String, Double> values = new HashMap<String, Double>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private long version;
    private long sentVersion;
    private boolean isShutdown;

    synchronized void setMetric(String key, double value) {
        if (isShutdown) {
            return;
        }
        values.put(key, value);
        count(key);
    }

    synchronized void addMetric(String key, double value) {
        if (isShutdown) {
            return;
        }
        final Double previous = values.get(key);
        // A missing key starts from the given value. For example, adding 2.5 and then 1.0 gives
        // 3.5 with a count of 2.
        values.put(key, previous == null ? value : previous + value);
        count(key);
    }

    private void count(String key) {
        final Integer previous = counts.get(key);
        counts.put(key, previous == null ? 1 : previous + 1);
        version++;
    }

    /**
     * Counts a run of the test under its id; it changes the state that must be uploaded.
     */
    synchronized void recordTestRun(long testId) {
        if (!isShutdown) {
            count(String.valueOf(testId));
        }
    }

    /**
     * Replaces both maps wholesale. It leaves version and sentVersion alone and does not check
     * isShutdown.
     */
    synchronized void initCounts(Map<String, Double> metricValues, Map<String, Integer> metricCounts) {
        values.clear();
        values.putAll(metricValues);
        counts.clear();
        counts.putAll(metricCounts);
    }

    synchronized StateUpdate getStateUpdate() {
        return new StateUpdate(version, values, counts);
    }

    synchronized long getSentVersion() {
        return sentVersion;
    }

    synchronized void markSent(StateUpdate update) {
        // Taking the maximum keeps sentVersion from moving backwards when acknowledgements arrive
        // out of order. For example, marking 7 after 9 leaves it at 9.
        sentVersion = Math.max(sentVersion, update.getVersion());
    }

    synchronized void shutdown() {
        isShutdown = true;
    }
}
