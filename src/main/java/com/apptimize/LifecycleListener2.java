package com.apptimize;

public interface LifecycleListener2 {
    void start();

    void stop();
}
