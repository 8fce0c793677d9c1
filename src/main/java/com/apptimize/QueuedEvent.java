/*
 * Pairs a task with its Dispatcher. The done flag is volatile, so other threads see its latest
 * value without locking.
 */
package com.apptimize;

/**
 * A task waiting in the Dispatcher's queue for the core thread.
 */
final class QueuedEvent {
    final Dispatcher dispatcher;
    final PollTask task;
    volatile boolean done = false;

    QueuedEvent(Dispatcher dispatcher, PollTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }
}
