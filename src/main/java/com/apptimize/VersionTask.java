package com.apptimize;

/**
 * Posted to the main Looper by the PollingThread watchdog; moving the
 * version shows that the main thread still runs.
 */
final class VersionTask extends PollTask {
    final PollingThread thread;

    VersionTask(PollingThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.version++;
    }
}
