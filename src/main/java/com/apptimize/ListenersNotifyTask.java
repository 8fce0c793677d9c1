/*
 * Poll task that calls onExperimentsProcessed on every internal listener the store holds, and then
 * on the app listeners it was given.
 */
package com.apptimize;

import java.util.List;

/**
 * Tells the app's and the SDK's own listeners that the experiments have been processed.
 */
final class ListenersNotifyTask extends PollTask {
    private final ExperimentStore owner;
    private final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ListenersNotifyTask(ExperimentStore owner, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.owner = owner;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        // The store's internal listeners always run before the given app listeners. An exception
        // from any listener stops every listener after it.
        for (ProcessedListener listener : owner.experimentsProcessedListeners) {
            listener.onExperimentsProcessed();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
