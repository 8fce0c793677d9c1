/*
 * Task behind a feature-flag read. When canRun allows, it waits for metadata with the fetcher's
 * options. It then looks up a fresh Boolean ApptimizeVar under the fetcher's name, with default
 * FALSE, and writes the result into the shared AtomicBoolean; if canRun refuses, the AtomicBoolean
 * is left untouched.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a feature flag, a boolean variable by name, through the core: on only where the variant turns it on.
 */
final class BooleanVariableTask extends ApptimizeTask {
    final BooleanVariableFetcher owner;
    final AtomicBoolean returnValue;

    BooleanVariableTask(final BooleanVariableFetcher owner, final AtomicBoolean returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            Apptimize.callWaitForMetaData(this.owner.options, SyncReason.GET_VARIABLE);
            // Boolean.TRUE.equals turns null or any non-Boolean into false; for example, the
            // String "true" yields false.
            this.returnValue.set(Boolean.TRUE.equals(Apptimize.core.getVariableValue(
                    new ApptimizeVar<Boolean>(this.owner.name, Boolean.class, Boolean.FALSE, null))));
        }
    }
}
