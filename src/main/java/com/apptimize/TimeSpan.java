package com.apptimize;

class TimeSpan {
    public long end;
    public long length;
    public long start;
    final ResultUploader timeline;

    TimeSpan(ResultUploader timeline, long start, long end, long length) {
        this.timeline = timeline;
        this.start = start;
        this.end = end;
        this.length = length;
    }
}
