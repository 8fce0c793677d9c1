/*
 * Builds an event record that carries one int. setValue stores the int and returns the concrete
 * builder so calls can be chained. The static getter lets IntRecord read the field, and build
 * hands this builder to IntRecord.
 */
package com.apptimize;

abstract class IntSpec<T extends IntSpec<T>> extends Event<T, IntRecord> {
    private int value;

    protected IntSpec(EventType type) {
        super(type);
    }

    T setValue(int value) {
        this.value = value;
        return self();
    }

    static int getValue(IntSpec<?> spec) {
        return spec.value;
    }

    @Override
    IntRecord build() {
        return new IntRecord(this);
    }
}
