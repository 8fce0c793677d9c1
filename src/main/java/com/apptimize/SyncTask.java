/*
 * Pairs a poll task with a completion flag; done must be read and written only while holding this
 * object's monitor.
 */
package com.apptimize;

/**
 * Wraps a task that must run on the looper thread; the waiting caller
 * blocks on this object until done is set.
 */
final class SyncTask {
    final PollTask task;
    boolean done = false; // guarded by synchronized (this)

    SyncTask(PollTask task) {
        this.task = task;
    }
}
