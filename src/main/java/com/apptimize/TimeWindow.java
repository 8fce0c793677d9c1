package com.apptimize;

class TimeWindow {
    long startTime;
    long endTime;
    final Timeline outer;

    TimeWindow(final Timeline tracker, final long startTime, final long endTime) {
        super();
        this.outer = tracker;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
