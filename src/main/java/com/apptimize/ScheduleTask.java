package com.apptimize;

/**
 * Sends the store's pending results from the background executor.
 */
final class ScheduleTask implements Runnable {
    private final ExperimentStore owner;

    ScheduleTask(ExperimentStore owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.sendPendingResults();
    }
}
