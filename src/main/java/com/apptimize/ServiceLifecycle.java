package com.apptimize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts and stops the listeners registered with it (one registered while started starts at once), and runs
 * one-time listeners.
 */
final class ServiceLifecycle {
    private final CopyOnWriteArrayList<LifecycleListener2> listeners = new CopyOnWriteArrayList<LifecycleListener2>();
    private boolean started;

    void register(LifecycleListener2 listener) {
        final boolean startNow;
        synchronized (this) {
            if (!listeners.addIfAbsent(listener)) {
                return;
            }
            startNow = started;
        }
        if (startNow) {
            listener.start();
        }
    }

    /**
     * Runs a one-time listener now, from start to stop, without keeping it.
     */
    void run(LifecycleListener2 listener) {
        listener.start();
        listener.stop();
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
