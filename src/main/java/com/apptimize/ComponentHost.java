package com.apptimize;

public interface ComponentHost {
    SessionHandle beginRead();

    ExperimentCallbacks beginWrite();

    void open();
}
