package com.apptimize;

public interface EventListener3 {
    void addListener(AppStateListener listener);
}
