package com.apptimize;

/**
 * Receives the tests that a new snapshot enrolls the user in.
 */
final class SnapshotSwapTask {
    private final ExperimentStore owner;

    SnapshotSwapTask(ExperimentStore owner) {
        this.owner = owner;
    }

    void onEnrolled(Enrollment test) {
        owner.notifyEnrolled(test);
    }
}
