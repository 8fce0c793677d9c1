package com.apptimize;

abstract class TimestampTripleSpec<T extends TimestampTripleSpec<T>> extends Event<T, TimestampTripleRecord> {
    private long first;
    private long second;
    private long third;

    protected TimestampTripleSpec(EventType type) {
        super(type);
    }

    T setServerTime(long first) {
        this.first = first;
        return self();
    }

    T setFirstSequence(long second) {
        this.second = second;
        return self();
    }

    T setLastSequence(long third) {
        this.third = third;
        return self();
    }

    static long getFirst(TimestampTripleSpec<?> spec) {
        return spec.first;
    }

    static long getSecond(TimestampTripleSpec<?> spec) {
        return spec.second;
    }

    static long getThird(TimestampTripleSpec<?> spec) {
        return spec.third;
    }

    @Override
    TimestampTripleRecord build() {
        return new TimestampTripleRecord(this);
    }
}
