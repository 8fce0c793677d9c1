package com.apptimize;

final class TimestampPairSpecImpl extends TimestampPairSpec<TimestampPairSpecImpl> {
    TimestampPairSpecImpl(EventType type) {
        super(type);
    }

    @Override
    TimestampPairSpecImpl self() {
        return this;
    }
}
