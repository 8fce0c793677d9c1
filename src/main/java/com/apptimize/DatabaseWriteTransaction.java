/*
 * Adds the write callbacks to a transaction: every variable change, removal, queued event or sent
 * event is written through the same handle that the inherited reads use.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Forwards a write transaction's writes to the database.
 */
public class DatabaseWriteTransaction extends DatabaseTransaction implements WriteTransaction {
    /**
     * The same database the base class holds in a private field, kept again here so the write
     * methods can reach it.
     */
    final ApptimizeDatabase database;

    public DatabaseWriteTransaction(ApptimizeDatabase database) {
        super(database);
        this.database = database;
    }

    @Override
    public void onVariableChanged(final String key, final String value) {
        database.putValue(target, key, value);
    }

    @Override
    public void onVariableRemoved(final String key) {
        database.removeValue(target, key);
    }

    @Override
    public void onEventsQueued(final List<EventRecord> records) {
        database.insertRecords(target, records);
    }

    @Override
    public void onEventsSent(final List<JSONObject> events) {
        // Sent events are deleted from the store by their JSON entries.
        database.deleteEntries(target, events);
    }
}
