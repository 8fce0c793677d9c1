/*
 * Supplies a double variable's value by running a DoubleVariableLookup synchronously through the
 * Dispatcher with this holder and a result reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleValue extends ValueSupplier<Double> {
    final String varName;
    final double defaultValue;
    final ApptimizeOptions options;

    DoubleValue(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override public Double getValue() {
        // The primitive default is boxed into the reference, so the default comes back whenever
        // the lookup leaves it unset.
        final AtomicReference<Double> resultRef = new AtomicReference<Double>(defaultValue);

        Dispatcher.runSynchronously(new DoubleVariableLookup(this, resultRef));

        return resultRef.get();
    }
}
