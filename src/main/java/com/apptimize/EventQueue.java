/*
 * Buffers event records in memory until a write transaction commits them. persistTo notes how many
 * records it handed over and onCommitted then drops only that many from the front, so records
 * added in between stay for the next write; flushNow runs the whole sequence with its own
 * transaction.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Records not yet written to the database, in the order they were recorded. */
final class EventQueue {
    private final DatabaseProvider storage;
    private final List<EventRecord> pending = new ArrayList<>();
    /**
     * How many front records the current transaction holds; 0 when none is in flight.
     */
    private int persisted;

    EventQueue(DatabaseProvider storage) {
        this.storage = storage;
    }

    synchronized void add(EventRecord record) {
        pending.add(record);
    }

    synchronized int size() {
        return pending.size();
    }

    synchronized void clear() {
        pending.clear();
        persisted = 0;
    }

    synchronized void persistTo(WriteTransaction transaction) {
        persisted = pending.size();
        // The transaction gets a copy, so records added after this call don't enter it.
        transaction.onEventsQueued(new ArrayList<>(pending));
    }

    synchronized void onCommitted() {
        // Clamped to the list size so the range never runs past the end; e.g. with 5 persisted and
        // 2 added since, commit leaves just the 2 new records.
        pending.subList(0, Math.min(persisted, pending.size())).clear();
        persisted = 0;
    }

    synchronized void flushNow() {
        // Nothing to write, so no transaction is opened.
        if (pending.isEmpty()) {
            return;
        }
        boolean committed = false;
        final WriteTransaction transaction = storage.database().beginWrite();
        try {
            persistTo(transaction);
            transaction.commit();
            committed = true;
        } finally {
            transaction.close();
            if (committed) {
                onCommitted();
            }
        }
    }
}
