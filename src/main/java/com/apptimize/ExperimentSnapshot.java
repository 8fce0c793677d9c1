/*
 * Holds one recorded state of the user's tests and answers two questions: which enrollments a set
 * of ids maps to, and which tests newly run compared with an earlier state. The getters wrap the
 * maps and the set in read-only views over the same objects, so later changes by whoever built
 * them still show; only the enrolled-test list is copied.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one walk of a session's config tree recorded for the user (see ExperimentManager): the maps that
 * SnapshotRecorder and ValueMapBuilder fill, read by the store.
 */
final class ExperimentSnapshot {
    private final Session session;
    private final StatusInfo status;
    /**
     * Open to the package and not wrapped, unlike the other maps.
     */
    final Map<Long, Snapshot> snapshots;
    private final Set<Long> activeIds;
    private final Map<String, ExperimentValue> runningValues;
    private final Map<String, ExperimentValue> assignedValues;
    private final Map<String, Long> testIdsByName;
    private final List<EventBundle> enrolledTests;

    /**
     * @param snapshots      the recorded tests and the config items, by id
     * @param activeIds      the ids of the tests that run for the user
     * @param runningValues  the values of the running tests, by name
     * @param assignedValues the values that config items set, by name
     * @param testIdsByName  the id of the test or config item that owns each name
     * @param enrolledTests  the content updates of the running tests
     */
    ExperimentSnapshot(Session session, StatusInfo status, Map<Long, Snapshot> snapshots, Set<Long> activeIds,
                       Map<String, ExperimentValue> runningValues, Map<String, ExperimentValue> assignedValues,
                       Map<String, Long> testIdsByName, List<EventBundle> enrolledTests) {
        this.session = session;
        this.status = status;
        this.snapshots = snapshots;
        this.activeIds = activeIds;
        this.runningValues = runningValues;
        this.assignedValues = assignedValues;
        this.testIdsByName = testIdsByName;
        this.enrolledTests = enrolledTests;
    }

    Session getSession() {
        return session;
    }

    StatusInfo getStatus() {
        return status;
    }

    /**
     * A live view: the caller cannot change it but still sees later changes to the set.
     */
    Set<Long> getActiveIds() {
        return Collections.unmodifiableSet(activeIds);
    }

    Map<String, Long> getTestIdsByName() {
        return Collections.unmodifiableMap(testIdsByName);
    }

    Map<String, ExperimentValue> getRunningValues() {
        return Collections.unmodifiableMap(runningValues);
    }

    Map<String, ExperimentValue> getAssignedValues() {
        return Collections.unmodifiableMap(assignedValues);
    }

    List<EventBundle> getEnrolledTests() {
        return new ArrayList<EventBundle>(enrolledTests);
    }

    /**
     * Ids with no recorded snapshot are skipped, so the list can be shorter than the set; its
     * order follows the set's iteration.
     */
    List<Enrollment> getEnrollments(Set<Long> ids) {
        final List<Enrollment> result = new ArrayList<Enrollment>();
        for (Long id : ids) {
            final Snapshot recorded = snapshots.get(id);
            if (recorded != null) {
                result.add(recorded.enrollment);
            }
        }
        return result;
    }

    /**
     * Reports each test that the current snapshot runs and the previous one did not.
     */
    static void compare(ExperimentSnapshot previous, ExperimentSnapshot current, EnrollmentCallback callback) {
        // With no current state there is nothing to report.
        if (current == null) {
            return;
        }
        for (Enrollment test : current.getEnrollments(current.activeIds)) {
            // A null previous state reports every running test; otherwise, with previous ids {1,
            // 2} and current {2, 3}, only test 3 is reported.
            if (previous == null || !previous.activeIds.contains(test.getTestId())) {
                callback.onEnrolled(test);
            }
        }
    }
}
