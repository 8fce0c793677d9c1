package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Forwards experiment callbacks to the database.
 */
public class ForwardingCallbacks extends BaseListener implements WriteTransaction {
    final ApptimizeDatabase database;

    public ForwardingCallbacks(ApptimizeDatabase database) {
        super(database);
        this.database = database;
    }

    @Override
    public void onVariableChanged(final String key, final String value) {
        database.onVariableChanged(target, key, value);
    }

    @Override
    public void onVariableRemoved(final String key) {
        database.onVariableRemoved(target, key);
    }

    @Override
    public void onTestsUpdated(final List<EventRecord> tests) {
        database.onTestsUpdated(target, tests);
    }

    @Override
    public void onEventsSent(final List<JSONObject> events) {
        database.onEventsSent(target, events);
    }
}
