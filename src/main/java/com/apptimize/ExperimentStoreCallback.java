package com.apptimize;

interface ExperimentStoreCallback {
    void onFetchFinished(boolean success, StateUpdate result);

    void onProcessingComplete();

    void onMetadataChanged(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeOrigin origin);
}
