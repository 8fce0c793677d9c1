/*
 * Forwards each enrollment that a new snapshot reports to notifyEnrolled on the owning
 * ExperimentStore.
 */
package com.apptimize;

/**
 * Receives the tests that a new snapshot enrolls the user in.
 */
final class EnrollmentCallback {
    private final ExperimentStore owner;

    EnrollmentCallback(ExperimentStore owner) {
        this.owner = owner;
    }

    void onEnrolled(Enrollment test) {
        owner.notifyEnrolled(test);
    }
}
