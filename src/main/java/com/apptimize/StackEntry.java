/*
 * A mutable frame record. type, data and startTime are plain fields that the tracer fills in after
 * construction.
 */
package com.apptimize;

/**
 * One open frame of a traced thread's stack in MethodTracer.
 */
final class StackEntry {
    final MethodTracer tracer;
    TraceEntryType type;
    String data;
    long startTime;

    StackEntry(MethodTracer tracer, Object access) {
        this.tracer = tracer;
    }
}
