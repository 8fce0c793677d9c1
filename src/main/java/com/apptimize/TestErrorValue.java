/*
 * Obtains a test's error by running a TestErrorLookup synchronously through the Dispatcher with
 * this holder and a result reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorValue extends ValueSupplier<RuntimeException> {
    final String testName;
    final ApptimizeTest test;
    final ApptimizeOptions options;

    TestErrorValue(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override public RuntimeException getValue() {
        // The reference starts empty, so the result is null unless the lookup stores an exception.
        final AtomicReference<RuntimeException> resultRef = new AtomicReference<RuntimeException>();

        Dispatcher.runSynchronously(new TestErrorLookup(this, resultRef));

        return resultRef.get();
    }
}
