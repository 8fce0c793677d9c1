/*
 * Holds a persistence flag fixed at construction and the one thread allowed to touch the recorder;
 * checkThread throws IllegalStateException on any other thread.
 */
package com.apptimize;

/** Where the event recorder may run, and whether it keeps its state in the database. */
final class RecorderEnvironment {
    private final boolean persistenceEnabled;
    private volatile Thread thread;

    RecorderEnvironment(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    RecorderEnvironment threading() {
        return this;
    }

    boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    void setThread(Thread thread) {
        this.thread = thread;
    }

    void checkThread() {
        // Until setThread runs, the field is null, so every check throws.
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException(String.valueOf(Thread.currentThread()));
        }
    }
}
