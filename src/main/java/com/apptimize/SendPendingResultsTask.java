/*
 * A Runnable that queues ExperimentStore.sendPendingResults on an executor. It holds only the
 * store.
 */
package com.apptimize;

/**
 * Sends the store's pending results from the background executor.
 */
final class SendPendingResultsTask implements Runnable {
    private final ExperimentStore owner;

    SendPendingResultsTask(ExperimentStore owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.sendPendingResults();
    }
}
