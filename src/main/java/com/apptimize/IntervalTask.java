package com.apptimize;

public interface IntervalTask {
    long getElapsedMillis();

    void start();

    void stop();

    void reset();
}
