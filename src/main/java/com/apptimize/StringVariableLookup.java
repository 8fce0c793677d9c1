/*
 * Task that stores a string variable's value into the caller's reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a string variable by name through the core; the default stays without one.
 */
final class StringVariableLookup extends ApptimizeTask {
    final StringVariableValue owner;
    final AtomicReference<String> returnValue;

    StringVariableLookup(final StringVariableValue owner, final AtomicReference<String> returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the run check refuses, returnValue is left untouched, so the caller keeps whatever
        // it set beforehand.
        if (Apptimize.canRun(getClass().getSimpleName())) {
            // The metadata wait comes first, with the owner's options and tagged GET_VARIABLE,
            // before the value is read.
            Apptimize.callWaitForMetaData(this.owner.options, SyncReason.GET_VARIABLE);
            this.returnValue.set(Apptimize.core.getVariableValue(
                    new ApptimizeVar<String>(this.owner.varName, String.class, this.owner.defaultValue, null)));
        }
    }
}
