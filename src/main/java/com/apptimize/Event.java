/*
 * Generic fluent builder: T is the concrete builder type, which self() returns from every setter
 * so calls chain without casts, and R is the record that build() produces. The fields are
 * package-visible because EventRecord's constructor reads them directly; numeric fields left unset
 * stay 0 and string fields stay null.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder of one event record: the fields every record has; subclasses add their own and build the record.
 */
abstract class Event<T extends Event<T, R>, R extends EventRecord> {
    final EventType type;
    String sessionId;
    long sequence;
    long timestamp;
    long elapsedTime;
    String instanceId;
    /**
     * Defaults to an empty immutable map, so a record built without metadata still carries a
     * non-null map.
     */
    Map<String, Object> metadata = Collections.emptyMap();

    protected Event(EventType type) {
        this.type = type;
    }

    /**
     * Subclasses return this, typed as T; the setters return it so chained calls keep the subclass
     * type.
     */
    abstract T self();

    /** Builds the record from the values set so far. */
    abstract R build();

    EventType getType() {
        return type;
    }

    long getTimestamp() {
        return timestamp;
    }

    T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    long getElapsedTime() {
        return elapsedTime;
    }

    T setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return self();
    }

    T setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return self();
    }

    T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    T setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return self();
    }

    Map<String, Object> getMetadata() {
        return metadata;
    }

    T setMetadata(Map<String, Object> metadata) {
        // Copied and then wrapped, so later changes to the caller's map don't reach the builder
        // and the stored map is read-only; a null map throws NullPointerException.
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
        return self();
    }
}
