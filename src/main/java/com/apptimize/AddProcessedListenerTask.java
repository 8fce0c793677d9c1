/*
 * Carries a listener from the public API and runs AddProcessedListenerRunnable synchronously
 * through Dispatcher; that runnable reads the listener back from this task.
 */
package com.apptimize;

final class AddProcessedListenerTask extends ApptimizeTask {
    final Apptimize.OnExperimentsProcessedListener listener;

    AddProcessedListenerTask(Apptimize.OnExperimentsProcessedListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new AddProcessedListenerRunnable(this));
    }
}
