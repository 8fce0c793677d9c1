package com.apptimize;

/**
 * Counts the updates from other processes that a proxy has applied.
 */
final class SyncTracker {
    private long completed;

    synchronized void complete() {
        completed++;
    }
}
