/*
 * An immutable pair of options and a wait flag, plus enqueue, which passes a task to the static
 * Dispatcher.postAsync. enqueue uses no field, so every SetupConfig queues on the same dispatcher.
 */
package com.apptimize;

/**
 * What setup fixed for the public calls: the options they use when the app passes none, whether they wait
 * for the metadata that setup fetches, and where start-up work runs (queued on the dispatcher, so the calls
 * that follow wait for it).
 */
final class SetupConfig {
    private final ApptimizeOptions options;
    private final boolean waitForMetaData;

    SetupConfig(final ApptimizeOptions options, final boolean waitForMetaData) {
        this.options = options;
        this.waitForMetaData = waitForMetaData;
    }

    ApptimizeOptions getOptions() {
        return options;
    }

    boolean waitsForMetaData() {
        return waitForMetaData;
    }

    void enqueue(final PollTask task) {
        Dispatcher.postAsync(task);
    }
}
