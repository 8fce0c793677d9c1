/*
 * Runs for AddProcessedListenerTask on the dispatcher. Unless the call guard says to skip, it adds
 * the listener to the live core when one exists, and then also to the static processedListeners
 * list.
 */
package com.apptimize;

/**
 * Adds the listener of AddProcessedListenerTask to those told when experiments have been processed; it is kept
 * for the store that the next setup builds.
 */
final class AddProcessedListenerRunnable extends ApptimizeTask {
    final AddProcessedListenerTask owner;

    AddProcessedListenerRunnable(final AddProcessedListenerTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        // A null callGuard means the call is never skipped.
        if (Apptimize.callGuard != null && Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, getClass().getSimpleName())) {
            return;
        }

        if (Apptimize.core != null) {
            Apptimize.core.addExperimentsListener(this.owner.listener);
        }

        // Added even when a live core took it, so the listener is still there for the store that a
        // later setup builds.
        Apptimize.processedListeners.add(this.owner.listener);
    }
}
