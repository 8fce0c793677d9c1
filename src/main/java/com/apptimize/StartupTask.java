/*
 * Runs as the first code on the dispatcher's core thread and then hands control to processQueue.
 * The starter waits on the latch, so it resumes only after the thread id and running flag are set.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Body of the Dispatcher's core thread: records the thread's id, releases
 * the starter, then processes the queue.
 */
final class StartupTask implements Runnable {
    final Dispatcher dispatcher;
    final CountDownLatch latch;

    StartupTask(Dispatcher dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Both writes happen before countDown, so CountDownLatch ensures the starter sees them
        // once await returns.
        dispatcher.coreThreadId = Thread.currentThread().getId();
        dispatcher.running = true;
        latch.countDown();
        // processQueue runs on this thread for as long as it loops. The latch is already down, so
        // the starter never waits for it.
        dispatcher.processQueue();
    }
}
