package com.apptimize;

/**
 * Adds the value of TrackValueTask to the event's total for this user.
 */
final class TrackEventRunnable extends ApptimizeTask {
    final TrackValueTask owner;

    TrackEventRunnable(final TrackValueTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            Apptimize.core.trackEvent(this.owner.eventName, this.owner.value);
        }
    }
}
