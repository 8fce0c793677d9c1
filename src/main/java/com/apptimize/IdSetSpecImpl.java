/*
 * Concrete builder; self returns this to close the generic self-type.
 */
package com.apptimize;

final class IdSetSpecImpl extends IdSetSpec<IdSetSpecImpl> {
    IdSetSpecImpl(EventType type) {
        super(type);
    }

    @Override
    IdSetSpecImpl self() {
        return this;
    }
}
