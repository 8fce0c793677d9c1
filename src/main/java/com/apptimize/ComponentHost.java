package com.apptimize;

public interface ComponentHost {
    SessionHandle getConfig();

    ExperimentCallbacks getState();

    void reset();
}
