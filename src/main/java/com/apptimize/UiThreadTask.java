package com.apptimize;

/**
 * A task posted to a View that runs through ActivityMonitor.runSafely on the UI thread.
 */
class UiThreadTask extends PollTask {
    private final ActivityMonitor monitor;
    private final PollTask task;

    UiThreadTask(ActivityMonitor monitor, PollTask task) {
        this.monitor = monitor;
        this.task = task;
    }

    @Override
    public void run() {
        monitor.runSafely(task);
    }
}
