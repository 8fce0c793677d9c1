/*
 * Mutable holder for a start, an end and a length, tied to the ResultUploader given at
 * construction.
 */
package com.apptimize;

class TimeSpan {
    public long end;
    public long length;
    public long start;
    final ResultUploader uploader;

    TimeSpan(ResultUploader uploader, long start, long end, long length) {
        this.uploader = uploader;
        this.start = start;
        this.end = end;
        this.length = length;
    }
}
