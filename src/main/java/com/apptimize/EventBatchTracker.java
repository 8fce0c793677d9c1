/*
 * Tracks the innermost EventBatch being visited: it pushes each batch unchanged and starts from
 * null outside any batch.
 */
package com.apptimize;

class EventBatchTracker extends StackTracker<EventBatch, EventBatch> {

    public EventBatchTracker() {
        super(EventBatch.class, null);
    }

    @Override
    protected EventBatch convert(EventBatch sourceValue) {
        return sourceValue;
    }
}
