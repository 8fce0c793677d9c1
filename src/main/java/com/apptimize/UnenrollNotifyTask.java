package com.apptimize;

final class UnenrollNotifyTask extends PollTask {
    private final ExperimentStore owner;
    private final Apptimize.OnTestEnrollmentChangedListener listener;
    private final ApptimizeTestInfo info;
    private final Apptimize.UnenrollmentReason reason;

    UnenrollNotifyTask(ExperimentStore owner, Apptimize.OnTestEnrollmentChangedListener listener,
                       ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
        this.owner = owner;
        this.listener = listener;
        this.info = info;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(info, reason);
    }
}
