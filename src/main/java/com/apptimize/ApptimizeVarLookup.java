/*
 * Task run on behalf of an ApptimizeVarValue. When canRun allows, it waits for metadata with the
 * owner's options and then writes the core's value for the owner's variable into the shared
 * reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the value of the ApptimizeVar of ApptimizeVarValue through the core; the default stays without one.
 */
final class ApptimizeVarLookup extends ApptimizeTask {
    final ApptimizeVarValue owner;
    final AtomicReference<Object> returnValue;

    ApptimizeVarLookup(final ApptimizeVarValue owner, final AtomicReference<Object> returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // If canRun refuses, returnValue is left exactly as the caller set it.
        if (Apptimize.canRun(getClass().getSimpleName())) {
            // The wait comes first so that getVariableValue reads metadata already delivered; the
            // wait is tagged as a GET_VARIABLE sync.
            Apptimize.callWaitForMetaData(this.owner.options, SyncReason.GET_VARIABLE);
            this.returnValue.set(Apptimize.core.getVariableValue(this.owner.apptimizeVar));
        }
    }
}
