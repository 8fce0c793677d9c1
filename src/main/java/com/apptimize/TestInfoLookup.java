/*
 * Task that fills the caller's holder with the core's test-info map after waiting for metadata.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the info of the tests this user is enrolled in, keyed by test name.
 */
final class TestInfoLookup extends ApptimizeTask {
    final TestInfoMapValue owner;
    final AtomicReference<Map<String, ApptimizeTestInfo>> returnValue;

    TestInfoLookup(final TestInfoMapValue owner, final AtomicReference<Map<String, ApptimizeTestInfo>> returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the task cannot run, the holder is left untouched, so the caller sees whatever it
        // held before.
        if (Apptimize.canRun(getClass().getSimpleName())) {
            Apptimize.callWaitForMetaData(this.owner.options, SyncReason.GET_TEST_INFO);
            this.returnValue.set(Apptimize.core.getTestInfo());
        }
    }
}
