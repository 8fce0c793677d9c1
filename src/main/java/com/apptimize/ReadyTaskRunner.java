/*
 * A single method; when the task actually runs depends on the implementer's own readiness.
 */
package com.apptimize;

/**
 * A parent that runs the tasks given to it once it is ready.
 */
interface ReadyTaskRunner {
    void runWhenReady(PollTask task);
}
