package com.apptimize;

/**
 * Kinds of entries in ConfigStore's trace.
 */
enum EventType2 {
    CALL,
    RETURN,
    ENTER,
    CALLBACK,
    EVENT
}
