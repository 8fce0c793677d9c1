/*
 * Runs synchronously through Dispatcher for AppKeyValue and stores the core's app key in the
 * shared AtomicReference; when canRun refuses, the reference keeps its initial value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the app key the SDK was set up with (Apptimize.getAppKey).
 */
final class AppKeyLookup extends ApptimizeTask {
    final AppKeyValue owner;
    final AtomicReference<String> returnValue;

    AppKeyLookup(final AppKeyValue owner, final AtomicReference<String> returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            // The AtomicReference carries the result back to the thread that is waiting on the
            // dispatcher.
            this.returnValue.set(Apptimize.core.getAppKey());
        }
    }
}
