/*
 * Runnable that counts the given latch down once each time it runs; a thread waiting on the latch
 * goes on once the count reaches zero.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

final class LatchCountDownTask implements Runnable {
    final EventRecorder recorder;
    final CountDownLatch latch;

    LatchCountDownTask(EventRecorder recorder, CountDownLatch latch) {
        this.recorder = recorder;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
