package com.apptimize;

import java.util.Locale;

/**
 * The type of an event record; a tracked event's record also carries the kind it was tracked as (METRIC to ORDER).
 */
enum EventType {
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

    String getKey() {
        return name().toLowerCase(Locale.US);
    }

    String getV3Prefix() {
        return getKey();
    }
}
