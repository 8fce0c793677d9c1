/*
 * A PollTask that, when run, calls notifyProcessed on its ExperimentStore owner.
 */
package com.apptimize;

/**
 * Run by a parent once it is ready: brings the processed listeners up to date.
 */
final class NotifyProcessedTask extends PollTask {
    private final ExperimentStore owner;

    NotifyProcessedTask(ExperimentStore owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyProcessed();
    }
}
