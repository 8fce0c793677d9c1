/*
 * The two things a session reads: its event count and its tested tests.
 */
package com.apptimize;

import java.util.List;

/**
 * Where a session's tests come from.
 */
interface TestSource {
    int getEventCount();

    List<Enrollment> getTestedTests();
}
