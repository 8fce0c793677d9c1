/*
 * Concrete builder for custom event data; self() returns this, so the base class's chained setters
 * keep this type.
 */
package com.apptimize;

final class CustomEventDataBuilder extends EventDataBuilder<CustomEventDataBuilder> {
    CustomEventDataBuilder(EventType type) {
        super(type);
    }

    @Override
    CustomEventDataBuilder self() {
        return this;
    }
}
