/*
 * Poll task that, when run, passes the stored test info to the listener's onEnrolledInTest, on
 * whatever thread runs the task.
 */
package com.apptimize;

final class EnrolledNotifyTask extends PollTask {
    private final ExperimentStore owner;
    private final Apptimize.OnTestEnrollmentChangedListener listener;
    private final ApptimizeTestInfo info;

    EnrolledNotifyTask(ExperimentStore owner, Apptimize.OnTestEnrollmentChangedListener listener,
                       ApptimizeTestInfo info) {
        this.owner = owner;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(info);
    }
}
