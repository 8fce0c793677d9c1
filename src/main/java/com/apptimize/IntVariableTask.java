/*
 * Task that looks up an int variable through the core and writes the result into an AtomicInteger
 * that the caller shares with it and reads afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads an int variable by name through the core; the default stays without one.
 */
final class IntVariableTask extends ApptimizeTask {
    final IntVariableFetcher owner;
    final AtomicInteger returnValue;

    IntVariableTask(final IntVariableFetcher owner, final AtomicInteger returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the SDK can't run, returnValue is never written, so it keeps whatever value the
        // caller put in it.
        if (Apptimize.canRun(getClass().getSimpleName())) {
            Apptimize.callWaitForMetaData(this.owner.options, SyncReason.GET_VARIABLE);
            // The lookup is built from the fetcher's name, its default and Integer.class.
            this.returnValue.set(Apptimize.core.getVariableValue(
                    new ApptimizeVar<Integer>(this.owner.varName, Integer.class, this.owner.defaultValue, null)));
        }
    }
}
