package com.apptimize;

/**
 * Kinds of entries in ConfigStore's trace.
 */
enum TraceEntryType {
    CALL,
    RETURN,
    ENTER,
    CALLBACK,
    EVENT
}
