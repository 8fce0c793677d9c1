package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts and stops the listeners registered with it; one registered while started starts at once.
 */
final class ServiceLifecycle {
    private final List<LifecycleListener2> listeners = new CopyOnWriteArrayList<LifecycleListener2>();
    private boolean started;

    void register(LifecycleListener2 listener) {
        final boolean startNow;
        synchronized (this) {
            listeners.add(listener);
            startNow = started;
        }
        if (startNow) {
            listener.start();
        }
    }

    void start() {
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        for (LifecycleListener2 listener : listeners) {
            listener.start();
        }
    }

    void stop() {
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
        }
        for (LifecycleListener2 listener : listeners) {
            listener.stop();
        }
    }
}
