/*
 * A thin wrapper: each complete call forwards to the proxy's broadcastState, so repeated calls
 * broadcast repeatedly.
 */
package com.apptimize;

/**
 * Completes the sync of an update that another process made to a proxy: once the hub has applied it, the other
 * processes are told the proxy's new state checksum.
 */
final class SyncTracker {
    private final MethodProxy sink;

    SyncTracker(MethodProxy sink) {
        this.sink = sink;
    }

    void complete() {
        sink.broadcastState();
    }
}
