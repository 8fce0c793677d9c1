/*
 * Gets an ApptimizeVar by running a VarLookupTask synchronously on the Dispatcher, then returns
 * what that task stored in the shared AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarFetcher extends ValueSupplier {

    final ApptimizeVar apptimizeVar;

    ApptimizeVarFetcher(final ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar getValue() {
        // The reference starts empty, so getValue returns null if the task stores nothing.
        final AtomicReference result = new AtomicReference();
        Dispatcher.runSynchronously(new VarLookupTask(this, result));
        return (ApptimizeVar) result.get();
    }

}
