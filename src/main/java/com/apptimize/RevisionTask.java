/*
 * A one-line PollTask: each run adds one to PollingThread.revision, so a changed value after
 * posting shows that the task was executed.
 */
package com.apptimize;

/**
 * Posted to the Dispatcher by the PollingThread watchdog; moving the
 * revision shows that the dispatch queue still runs.
 */
final class RevisionTask extends PollTask {
    final PollingThread thread;

    RevisionTask(PollingThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.revision++;
    }
}
