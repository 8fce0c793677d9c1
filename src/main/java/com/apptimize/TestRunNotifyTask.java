/*
 * Poll task that, when run, passes its stored test info and first-run flag to the listener's
 * onTestRun on whatever thread runs it.
 */
package com.apptimize;

final class TestRunNotifyTask extends PollTask {
    private final ExperimentStore owner;
    private final Apptimize.OnTestRunListener listener;
    private final ApptimizeTestInfo info;
    private final boolean firstRun;

    TestRunNotifyTask(ExperimentStore owner, Apptimize.OnTestRunListener listener, ApptimizeTestInfo info,
                      boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.info = info;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(info, firstRun);
    }
}
