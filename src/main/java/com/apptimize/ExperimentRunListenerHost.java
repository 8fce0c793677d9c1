/*
 * Runs the hand-off synchronously on the Dispatcher, so the listener is in place once run returns;
 * SetListenerTask reads the listener field from this host.
 */
package com.apptimize;

/**
 * Apptimize.setOnExperimentRunListener: hands the listener to the core and keeps it for the next setup,
 * through SetListenerTask.
 */
final class ExperimentRunListenerHost extends ApptimizeTask {
    final Apptimize.OnExperimentRunListener listener;

    ExperimentRunListenerHost(final Apptimize.OnExperimentRunListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new SetListenerTask(this));
    }
}
