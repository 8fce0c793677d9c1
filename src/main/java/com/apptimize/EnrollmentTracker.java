/*
 * Thread-safe per-test state keyed by test id: when each active test was first seen and which
 * variant index the user last took part in. update prunes both maps to the snapshot's active ids
 * and dates any new ones; every method synchronizes on the tracker.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * When the user was enrolled in each active test, and in which variant the user has taken part.
 */
class EnrollmentTracker {
    private final Map<Long, Long> enrollmentDates = new HashMap<Long, Long>();
    private final Map<Long, Integer> participations = new HashMap<Long, Integer>();

    /**
     * @return true the first time the user takes part in this variant of the test
     */
    synchronized boolean recordParticipation(long testId, int variantIndex) {
        // put returns the index it replaced, so a repeat with the same variant returns false while
        // a switch returns true and overwrites it; e.g. (7,0) gives true, (7,0) again false, then
        // (7,1) true.
        final Integer previous = participations.put(testId, variantIndex);
        return previous == null || previous.intValue() != variantIndex;
    }

    synchronized boolean getParticipation(long testId) {
        return participations.containsKey(testId);
    }

    synchronized Map<Long, Long> getEnrollmentDates() {
        // Returns a copy, so callers can read or change it without holding the tracker's lock.
        return new HashMap<Long, Long>(enrollmentDates);
    }

    /**
     * Dates the tests the snapshot newly enrolls and forgets those it no longer has.
     */
    synchronized void update(ExperimentSnapshot snapshot) {
        final Set<Long> active = new HashSet<Long>(snapshot.getActiveIds());
        // Pruning comes before dating, so a test that drops out of the snapshot and later returns
        // is dated anew on its return.
        enrollmentDates.keySet().retainAll(active);
        participations.keySet().retainAll(active);
        // One timestamp for the whole update, so all tests that become active together share the
        // same enrollment date.
        final long now = System.currentTimeMillis();
        for (Long id : active) {
            if (!enrollmentDates.containsKey(id)) {
                enrollmentDates.put(id, now);
            }
        }
    }
}
