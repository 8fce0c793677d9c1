/*
 * Reads a boolean variable, found by name and options, by running a BooleanVariableTask
 * synchronously on the Dispatcher and returning the flag that task writes.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"UnnecessaryLocalVariable", "FieldCanBeLocal"})
final class BooleanVariableFetcher extends ValueSupplier<Boolean> {
    final String name;
    final ApptimizeOptions options;
    BooleanVariableFetcher(final String name, final ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean getValue() {
        // The flag starts false, so false is returned if the task never sets it.
        final AtomicBoolean result = new AtomicBoolean(false);

        Dispatcher.runSynchronously(new BooleanVariableTask(this, result));
        return result.get();
    }


}
