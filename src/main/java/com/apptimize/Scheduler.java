/*
 * A single method that takes a PollTask; ScheduledAppStateListener passes its callbacks through
 * it.
 */
package com.apptimize;

/**
 * Runs tasks on the thread that app-state listeners are told on.
 */
interface Scheduler {
    void schedule(PollTask task);
}
