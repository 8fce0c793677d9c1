package com.apptimize;

/**
 * A parent that runs the tasks given to it once it is ready.
 */
interface EnrollmentListener {
    void runWhenReady(PollTask task);
}
