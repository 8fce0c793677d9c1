/*
 * Obtains a map of test IDs to value maps by running a FetchExperimentsTask synchronously through
 * the Dispatcher.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestMapValue extends ValueSupplier<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;

    TestMapValue(ApptimizeOptions options) {
        this.options = options;
    }

    @Override public Map<Long, Map<String, Object>> getValue() {

        // Starts as null, so the result is null if the task stores nothing.
        final AtomicReference<Map<Long, Map<String, Object>>> resultRef = new AtomicReference<Map<Long, Map<String, Object>>>(null);

        Dispatcher.runSynchronously(new FetchExperimentsTask(this, resultRef));

        return resultRef.get();
    }
}
