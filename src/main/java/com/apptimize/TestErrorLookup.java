/*
 * Task that fills the caller's holder with the exception, if any, from running one test.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the test of TestErrorValue through the core: the variant method this user is in, else baseline();
 * keeps the RuntimeException the test threw. Without a core the test runs its baseline.
 */
final class TestErrorLookup extends ApptimizeTask {
    final TestErrorValue owner;
    final AtomicReference<RuntimeException> returnValue;

    TestErrorLookup(final TestErrorValue owner, final AtomicReference<RuntimeException> returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            // Waits for metadata according to the owner's options before asking the core to run
            // the test.
            Apptimize.callWaitForMetaData(this.owner.options, SyncReason.RUN_TEST);
            this.returnValue.set(Apptimize.core.runTest(this.owner.testName, this.owner.test));
            return;
        }

        // Without a core, an exception from baseline() is kept, not thrown, and a clean run leaves
        // the holder as it was.
        try {
            this.owner.test.baseline();
        } catch (final RuntimeException e) {
            this.returnValue.set(e);
        }
    }
}
