/*
 * Binds one database handle, taken from begin() when the object is constructed, and passes that
 * same handle to every read, commit and close. All of these calls therefore act within that one
 * transaction.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * A transaction on the SDK's database, begun when made: its reads go to the database with the transaction's
 * SQLiteDatabase as their target.
 */
class DatabaseTransaction implements SessionHandle {
    final SQLiteDatabase target;
    private final ApptimizeDatabase source;

    DatabaseTransaction(ApptimizeDatabase database) {
        this.source = database;
        // The transaction starts here, so constructing the object already begins it; close()
        // passes the same handle back.
        this.target = database.begin();
    }

    @Override
    public String get(String key) {
        return source.get(target, key);
    }

    @Override
    public JSONObject readState() {
        return source.readState(target);
    }

    @Override
    public int count() {
        return source.count(target);
    }

    @Override
    public List<JSONObject> getPendingEvents() {
        return source.getPendingEvents(target);
    }

    @Override
    public void commit() {
        source.commit(target);
    }

    @Override
    public void close() {
        source.close(target);
    }
}
