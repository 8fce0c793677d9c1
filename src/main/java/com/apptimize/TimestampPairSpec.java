package com.apptimize;

abstract class TimestampPairSpec<T extends TimestampPairSpec<T>> extends Event<T, TimestampPairRecord> {
    private long first;
    private long second;

    protected TimestampPairSpec(EventType type) {
        super(type);
    }

    T setGapStart(long first) {
        this.first = first;
        return self();
    }

    T setGapEnd(long second) {
        this.second = second;
        return self();
    }

    static long getFirst(TimestampPairSpec<?> spec) {
        return spec.first;
    }

    static long getSecond(TimestampPairSpec<?> spec) {
        return spec.second;
    }

    @Override
    TimestampPairRecord build() {
        return new TimestampPairRecord(this);
    }
}
