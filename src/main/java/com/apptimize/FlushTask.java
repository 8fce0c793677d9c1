/*
 * Flushes the recorder's event queue now and, in finally, releases the recorder's wait even if the
 * flush throws, so a failure cannot block the next flush.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Writes the queued records to the database, then lets the next flush be queued. */
final class FlushTask implements Runnable {
    final EventRecorder recorder;
    final CountDownLatch latch;

    FlushTask(EventRecorder recorder, CountDownLatch latch) {
        this.recorder = recorder;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            recorder.context.eventQueue.flushNow();
        } finally {
            EventRecorder.accessCommands(recorder).releaseWait();
        }
    }
}
