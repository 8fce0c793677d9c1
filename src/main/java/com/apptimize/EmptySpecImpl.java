/*
 * Concrete EmptySpec whose self() returns this, so the inherited setters chain with the right
 * type.
 */
package com.apptimize;

final class EmptySpecImpl extends EmptySpec<EmptySpecImpl> {
    EmptySpecImpl(EventType type) {
        super(type);
    }

    @Override
    EmptySpecImpl self() {
        return this;
    }
}
