/*
 * A PollTask wrapper that does no work of its own: when run, it passes the wrapped task on to the
 * ActivityMonitor through dispatchTask.
 */
package com.apptimize;

/**
 * Leaves ActivityMonitor's background queue and hands its task to the UI thread.
 */
class PostDeferredTask extends PollTask {
    private final ActivityMonitor monitor;
    private final PollTask task;

    PostDeferredTask(ActivityMonitor monitor, PollTask task) {
        this.monitor = monitor;
        this.task = task;
    }

    @Override
    public void run() {
        monitor.dispatchTask(task);
    }
}
