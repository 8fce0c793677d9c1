/*
 * Holds a metric name and value; when run, it builds a TrackMetricTask from itself and runs it
 * synchronously through Dispatcher.
 */
package com.apptimize;

/**
 * Apptimize.trackMetric: sets a metric for this user through TrackMetricTask.
 */
final class MetricTaskHost extends ApptimizeTask {
    final String metricName;
    final double value;

    MetricTaskHost(final String metricName, final double value) {
        super();
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new TrackMetricTask(this));
    }
}
