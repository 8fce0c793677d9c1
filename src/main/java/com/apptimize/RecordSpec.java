/*
 * Base builder for text records. The self-typed T lets setText return the concrete subclass for
 * chaining, and build makes a TextRecord from the builder.
 */
package com.apptimize;

abstract class RecordSpec<T extends RecordSpec<T>> extends Event<T, TextRecord> {
    private String text;

    protected RecordSpec(EventType type) {
        super(type);
    }

    T setText(String text) {
        this.text = text;
        return self();
    }

    static String getText(RecordSpec<?> spec) {
        return spec.text;
    }

    @Override
    TextRecord build() {
        return new TextRecord(this);
    }
}
