/*
 * The concrete builder; it closes the self-type loop, so self returns this with its own type.
 */
package com.apptimize;

final class SessionEventDataBuilderImpl extends SessionEventDataBuilder<SessionEventDataBuilderImpl> {
    SessionEventDataBuilderImpl(EventType type) {
        super(type);
    }

    @Override
    SessionEventDataBuilderImpl self() {
        return this;
    }
}
