/*
 * Passes experiment-store callbacks to the owning store. Fetch results go to applyNewState,
 * completion calls flushTasks and then notifyProcessed, and metadata changes become a snapshot
 * swap after a filter.
 */
package com.apptimize;

class ExperimentListener implements ExperimentStoreCallback {
    final ExperimentStore owner;

    ExperimentListener(ExperimentStore owner) {
        this.owner = owner;
    }

    @Override
    public void onFetchFinished(boolean isNewTestList, StateUpdate state) {
        this.owner.applyNewState(isNewTestList, state);
    }

    @Override
    public void onProcessingComplete() {
        this.owner.flushTasks();
        this.owner.notifyProcessed();
    }

    @Override
    public void onMetadataChanged(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeOrigin origin) {
        // Swaps only when the change did not come from ChangeOrigin.LOCAL and the new snapshot is
        // either null or has a valid status; a non-null snapshot with an invalid status is
        // dropped.
        if ((current == null || current.getStatus().isValid()) && origin != ChangeOrigin.LOCAL) {
            this.owner.swapSnapshots(previous, current);
        }

    }
}
