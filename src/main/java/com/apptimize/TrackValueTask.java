/*
 * Holds an event name and a numeric value. When run, wraps itself in a TrackEventRunnable and runs
 * it through Dispatcher.runSynchronously.
 */
package com.apptimize;

final class TrackValueTask extends ApptimizeTask {

    final String eventName;
    final double value;

    TrackValueTask(String eventName, double value) {
        super();
        this.eventName = eventName;
        this.value = value;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new TrackEventRunnable(this));
    }
}
