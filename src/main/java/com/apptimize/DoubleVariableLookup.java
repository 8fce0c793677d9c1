/*
 * Dispatcher task for DoubleValue: it waits for metadata using the owner's options, then reads the
 * variable by name and type with the owner's default, and stores the result in the shared
 * reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a double variable by name through the core; the default stays without one.
 */
final class DoubleVariableLookup extends ApptimizeTask {
    final DoubleValue owner;
    final AtomicReference<Double> returnValue;

    DoubleVariableLookup(final DoubleValue owner, final AtomicReference<Double> returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            // Runs before the read, with GET_VARIABLE as the sync reason; if canRun refuses,
            // neither step runs and the reference keeps the caller's value.
            Apptimize.callWaitForMetaData(this.owner.options, SyncReason.GET_VARIABLE);
            this.returnValue.set(Apptimize.core.getVariableValue(
                    new ApptimizeVar<Double>(this.owner.varName, Double.class, this.owner.defaultValue, null)));
        }
    }
}
