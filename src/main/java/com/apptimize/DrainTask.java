/*
 * A PollTask that only calls the dispatcher's drainSyncTasks, so posting it runs whatever the sync
 * queue holds at that moment.
 */
package com.apptimize;

/**
 * Posted to the looper to run the tasks waiting in the Dispatcher's sync queue.
 */
final class DrainTask extends PollTask {
    final Dispatcher dispatcher;

    DrainTask(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.drainSyncTasks();
    }
}
