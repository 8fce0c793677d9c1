/*
 * Pairs a fixed ResultUploader with a start and an end time; the two times can change, the
 * uploader cannot.
 */
package com.apptimize;

class TimeWindow {
    long startTime;
    long endTime;
    final ResultUploader uploader;

    TimeWindow(final ResultUploader uploader, final long startTime, final long endTime) {
        super();
        this.uploader = uploader;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
