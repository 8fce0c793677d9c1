package com.apptimize;

class TimeWindow {
    long startTime;
    long endTime;
    final ResultUploader outer;

    TimeWindow(final ResultUploader tracker, final long startTime, final long endTime) {
        super();
        this.outer = tracker;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
