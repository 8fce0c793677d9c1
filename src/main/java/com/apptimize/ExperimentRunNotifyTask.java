/*
 * A polled task that tells the listener one test ran, passing the enrollment's test and variant
 * names and whether this was the first run; the listener must not be null.
 */
package com.apptimize;

final class ExperimentRunNotifyTask extends PollTask {
    private final ExperimentStore owner;
    private final Apptimize.OnExperimentRunListener listener;
    private final Enrollment test;
    private final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentStore owner, Apptimize.OnExperimentRunListener listener, Enrollment test,
                            boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getTestName(), test.getVariantName(), firstRun);
    }
}
