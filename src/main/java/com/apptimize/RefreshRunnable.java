package com.apptimize;

/** The retry: opens the socket again. */
final class RefreshRunnable extends PollTask {
    final ReconnectTask task;

    RefreshRunnable(ReconnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.client.reconnect();
    }
}
