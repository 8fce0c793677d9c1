/*
 * Task that reads the owner ExperimentStore's custom attributes when it runs, not when it is
 * built, and hands them back to the same store with the saved location.
 */
package com.apptimize;

/**
 * Run once a change of attributes is applied: records the custom attributes in the event log.
 */
final class ChangeTask extends PollTask {
    private final ExperimentStore owner;
    private final String location;

    ChangeTask(ExperimentStore owner, String location) {
        this.owner = owner;
        this.location = location;
    }

    @Override
    public void run() {
        owner.setAttributes(location, owner.getCustomAttributes());
    }
}
