package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tests and values that apply to the user, computed from a session's test list: a test whose variant is known
 * runs and its values are read; the values of the others are only assigned.
 */
final class ExperimentSnapshot {
    private final Session session;
    private final StatusInfo status;
    private final Set<Long> activeIds = new LinkedHashSet<Long>();
    private final Map<Long, Enrollment> enrollments = new HashMap<Long, Enrollment>();
    private final Map<String, Long> testIdsByName = new HashMap<String, Long>();
    private final Map<String, ExperimentValue> runningValues = new HashMap<String, ExperimentValue>();
    private final Map<String, ExperimentValue> assignedValues = new HashMap<String, ExperimentValue>();
    private final List<EventBundle> enrolledTests = new ArrayList<EventBundle>();

    ExperimentSnapshot(Session session, StatusInfo status) {
        this.session = session;
        this.status = status;
        final TestSource source = session.getTestSource();
        if (!(source instanceof TestList)) {
            return;
        }
        for (Enrollment test : ((TestList) source).getAllTests()) {
            final boolean running = test.getVariantIndex() != -1;
            enrollments.put(test.getTestId(), test);
            if (running) {
                activeIds.add(test.getTestId());
            }
            for (Node node : test.getNodes()) {
                if (node instanceof ExperimentValue) {
                    final ExperimentValue value = (ExperimentValue) node;
                    testIdsByName.put(value.getKey(), test.getTestId());
                    (running ? runningValues : assignedValues).put(value.getKey(), value);
                } else if (running && node instanceof JsonUpdate) {
                    enrolledTests.add(((JsonUpdate) node).getSource());
                }
            }
        }
    }

    Session getSession() {
        return session;
    }

    StatusInfo getStatus() {
        return status;
    }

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

    List<Enrollment> getEnrollments(Set<Long> ids) {
        final List<Enrollment> result = new ArrayList<Enrollment>();
        for (Long id : ids) {
            final Enrollment test = enrollments.get(id);
            if (test != null) {
                result.add(test);
            }
        }
        return result;
    }

    /**
     * Reports each test that the current snapshot runs and the previous one did not.
     */
    static void compare(ExperimentSnapshot previous, ExperimentSnapshot current, SnapshotSwapTask callback) {
        if (current == null) {
            return;
        }
        for (Enrollment test : current.getEnrollments(current.activeIds)) {
            if (previous == null || !previous.activeIds.contains(test.getTestId())) {
                callback.onEnrolled(test);
            }
        }
    }
}
