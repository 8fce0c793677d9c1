package com.apptimize;

/**
 * Kinds of entries in MethodTracer's trace.
 */
enum TraceEntryType {
    CALL,
    RETURN,
    ENTER,
    CALLBACK,
    EVENT
}
