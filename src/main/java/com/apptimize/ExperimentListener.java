package com.apptimize;

class ExperimentListener implements ExperimentStoreCallback {
    final ExperimentStore owner;

    ExperimentListener(ExperimentStore owner) {
        this.owner = owner;
    }

    @Override
    public void onFetchFinished(boolean success, FetchResult result) {
        ExperimentStore.handleFetchFinished(this.owner, success, result);
    }

    @Override
    public void onProcessingComplete() {
        this.owner.flushTasks();
        this.owner.notifyProcessed();
    }

    @Override
    public void onMetadataChanged(MetadataSnapshot previous, MetadataSnapshot current, ChangeOrigin origin) {
        if ((current == null || current.getStatus().isValid()) && origin != ChangeOrigin.LOCAL) {
            ExperimentStore.handleMetadataChanged(this.owner, previous, current);
        }

    }
}
