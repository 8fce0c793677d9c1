package com.apptimize;

/**
 * One open frame of a traced thread's stack in MethodTracer.
 */
final class StackEntry {
    final MethodTracer store;
    TraceEntryType type;
    String data;
    long startTime;

    StackEntry(MethodTracer store, Object access) {
        this.store = store;
    }
}
