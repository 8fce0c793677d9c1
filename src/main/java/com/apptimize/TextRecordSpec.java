/*
 * Record spec for one event type, whose self() returns this typed as TextRecordSpec.
 */
package com.apptimize;

final class TextRecordSpec extends RecordSpec<TextRecordSpec> {
    TextRecordSpec(EventType type) {
        super(type);
    }

    @Override
    TextRecordSpec self() {
        return this;
    }
}
