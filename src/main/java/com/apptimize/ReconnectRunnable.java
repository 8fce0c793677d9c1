/*
 * Reaches the client through the ReconnectTask that created it, and calls the client's reconnect
 * when run.
 */
package com.apptimize;

/** The retry: opens the socket again. */
final class ReconnectRunnable extends PollTask {
    final ReconnectTask task;

    ReconnectRunnable(ReconnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.client.reconnect();
    }
}
