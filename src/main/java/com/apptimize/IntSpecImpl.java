/*
 * Concrete IntSpec whose self returns this, which closes the builder's generic chain.
 */
package com.apptimize;

final class IntSpecImpl extends IntSpec<IntSpecImpl> {
    IntSpecImpl(EventType type) {
        super(type);
    }

    @Override
    IntSpecImpl self() {
        return this;
    }
}
