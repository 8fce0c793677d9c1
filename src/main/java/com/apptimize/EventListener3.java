package com.apptimize;

public interface EventListener3 {
    void onEvent(AppStateListener listener);
}
