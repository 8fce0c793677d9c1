/*
 * Keeps a listener list and a started flag, changing the flag under the object's monitor but
 * calling listeners outside it, so a listener's start or stop can call back into this object. The
 * copy-on-write list lets start and stop iterate while register adds. A listener sees start and
 * stop alternate because repeated start or stop calls return early.
 */
package com.apptimize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts and stops the listeners registered with it (one registered while started starts at once), and runs
 * one-time listeners.
 */
final class ServiceLifecycle {
    private final CopyOnWriteArrayList<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();
    private boolean started;

    void register(LifecycleListener listener) {
        final boolean startNow;
        synchronized (this) {
            // A listener that is already registered is ignored, so registering it again never
            // starts it twice.
            if (!listeners.addIfAbsent(listener)) {
                return;
            }
            startNow = started;
        }
        // As in start and stop, the listener runs outside the monitor.
        if (startNow) {
            listener.start();
        }
    }

    /**
     * Runs a one-time listener now, from start to stop, without keeping it.
     */
    void run(LifecycleListener listener) {
        listener.start();
        listener.stop();
    }

    void start() {
        synchronized (this) {
            // Repeated start calls are no-ops until stop, so each listener gets one start per
            // cycle.
            if (started) {
                return;
            }
            started = true;
        }
        // The iterator works on a snapshot of the list taken here, so registrations during the
        // loop don't change it.
        for (LifecycleListener listener : listeners) {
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
        for (LifecycleListener listener : listeners) {
            listener.stop();
        }
    }
}
