/*
 * A SessionHandle that keeps nothing. close and commit do nothing, get and readState return null,
 * count is zero, and getPendingEvents returns a new empty list on each call.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullSessionHandle implements SessionHandle {
    final ApptimizeDatabase database;

    public NullSessionHandle(ApptimizeDatabase database) {
        this.database = database;
    }

    @Override
    public void close() {

    }

    @Override
    public void commit() {

    }

    @Override
    public String get(String key) {
        return null;
    }

    @Override
    public List<JSONObject> getPendingEvents() {
        return new ArrayList<>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject readState() {
        return null;
    }
}
