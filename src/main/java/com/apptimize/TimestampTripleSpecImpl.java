package com.apptimize;

final class TimestampTripleSpecImpl extends TimestampTripleSpec<TimestampTripleSpecImpl> {
    TimestampTripleSpecImpl(EventType type) {
        super(type);
    }

    @Override
    TimestampTripleSpecImpl self() {
        return this;
    }
}
