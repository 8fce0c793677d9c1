/*
 * Lists the event record types; EventRecord.toJson writes a record's type as its getKey result,
 * and ErrorReporter records detailed reports under INTERNAL.
 */
package com.apptimize;

/**
 * The type of an event record; a tracked event's record also carries the kind it was tracked as (METRIC to ORDER).
 */
public enum EventType {
    METRIC,
    INTERNAL,
    SYSTEM,
    TRANSACTION,
    ORDER,
    EMPTY,
    TEXT,
    PREVIOUS_SESSION,
    INT_VALUE,
    ID_SET,
    MAP_EVENT,
    SESSION,
    ENROLLMENT,
    CUSTOM,
    TIMESTAMP_PAIR,
    TIMESTAMP_TRIPLE,
    METADATA_UPDATE;

    // the key of a type and its metrics' prefix are hidden names, blank like the package's others
    String getKey() {
        return "";
    }

    String getV3Prefix() {
        return "";
    }
}
