/*
 * Base builder for events whose record carries only the common fields; build passes the builder to
 * EmptyRecord.
 */
package com.apptimize;

abstract class EmptySpec<T extends EmptySpec<T>> extends Event<T, EmptyRecord> {
    protected EmptySpec(EventType type) {
        super(type);
    }

    @Override
    EmptyRecord build() {
        return new EmptyRecord(this);
    }
}
