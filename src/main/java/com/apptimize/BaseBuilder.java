/*
 * Keeps the event type fixed at construction; subclasses implement self() to return themselves, so
 * chained calls keep the concrete builder type.
 */
package com.apptimize;

/**
 * Base of the event builders; chained calls return the concrete builder.
 */
abstract class BaseBuilder<T extends BaseBuilder<T>> {
    final EventType type;

    protected BaseBuilder(EventType type) {
        this.type = type;
    }

    public abstract T self();
}
