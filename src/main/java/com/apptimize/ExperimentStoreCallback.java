/*
 * Callbacks the experiment store makes when a fetch ends, processing completes or metadata
 * changes.
 */
package com.apptimize;

interface ExperimentStoreCallback {
    void onFetchFinished(boolean isNewTestList, StateUpdate state);

    void onProcessingComplete();

    void onMetadataChanged(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeOrigin origin);
}
