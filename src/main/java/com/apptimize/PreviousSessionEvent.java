/*
 * Builds a PreviousSessionRecord. setPreviousSessionId fills its one field and returns the builder
 * for chaining. build hands the whole builder to the record's constructor, which reads the id back
 * through the static getter.
 */
package com.apptimize;

final class PreviousSessionEvent extends Event<PreviousSessionEvent, PreviousSessionRecord> {
    private String previousSessionId;

    PreviousSessionEvent(EventType type) {
        super(type);
    }

    PreviousSessionEvent setPreviousSessionId(String previousSessionId) {
        this.previousSessionId = previousSessionId;
        return this;
    }

    static String getPreviousSessionId(PreviousSessionEvent spec) {
        return spec.previousSessionId;
    }

    @Override
    PreviousSessionEvent self() {
        return this;
    }

    @Override
    PreviousSessionRecord build() {
        return new PreviousSessionRecord(this);
    }
}
