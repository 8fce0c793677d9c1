package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the declared variable of the name and type of ApptimizeVarFetcher's, registering it when it is new.
 */
final class VarLookupTask extends ApptimizeTask {
    final ApptimizeVarFetcher owner;
    final AtomicReference returnValue;

    VarLookupTask(final ApptimizeVarFetcher owner, final AtomicReference returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        this.returnValue.set(VariableRegistry.register(this.owner.apptimizeVar));
    }
}
