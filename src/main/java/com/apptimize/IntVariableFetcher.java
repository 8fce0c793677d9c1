/*
 * Reads an integer variable, found by name and options, by running an IntVariableTask
 * synchronously on the Dispatcher. The AtomicInteger starts at defaultValue, so that value comes
 * back if the task writes nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"FieldCanBeLocal", "RedundantIfStatement"})
final class IntVariableFetcher extends ValueSupplier<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;
    IntVariableFetcher(final int defaultValue, final String varName, final ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer getValue() {
        final AtomicInteger result = new AtomicInteger(defaultValue);
        Dispatcher.runSynchronously(new IntVariableTask(this, result));
        return result.get();
    }
}
