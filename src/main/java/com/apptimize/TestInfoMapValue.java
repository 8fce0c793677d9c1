/*
 * Obtains a map of test info by name by running a TestInfoLookup synchronously through the
 * Dispatcher.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoMapValue extends ValueSupplier<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoMapValue(ApptimizeOptions options) {
        this.options = options;
    }

    @Override public Map<String, ApptimizeTestInfo> getValue() {

        // Starts as null, so the result is null if the lookup stores nothing.
        final AtomicReference<Map<String, ApptimizeTestInfo>> resultRef = new AtomicReference<Map<String, ApptimizeTestInfo>>(null);

        Dispatcher.runSynchronously(new TestInfoLookup(this, resultRef));

        return resultRef.get();
    }
}
