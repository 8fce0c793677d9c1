package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tests the server assigned to the user, by test id.
 */
final class TestList implements TestSource {
    private final Map<Long, Enrollment> tests = new LinkedHashMap<Long, Enrollment>();
    private final int eventCount;

    TestList(List<Enrollment> tests, int eventCount) {
        for (Enrollment test : tests) {
            this.tests.put(test.getTestId(), test);
        }
        this.eventCount = eventCount;
    }

    Enrollment getTest(long testId) {
        return tests.get(testId);
    }

    List<Enrollment> getAllTests() {
        return Collections.unmodifiableList(new ArrayList<Enrollment>(tests.values()));
    }

    /**
     * @return a list holding these tests, replaced or joined by the given ones
     */
    TestList merge(TestList other) {
        final Map<Long, Enrollment> merged = new LinkedHashMap<Long, Enrollment>(tests);
        merged.putAll(other.tests);
        return new TestList(new ArrayList<Enrollment>(merged.values()), Math.max(eventCount, other.eventCount));
    }

    @Override
    public int getEventCount() {
        return eventCount;
    }

    @Override
    public List<Enrollment> getTestedTests() {
        return getAllTests();
    }
}
