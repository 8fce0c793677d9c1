/*
 * Declares six methods and no state. get reads one stored value by key, readState returns a whole
 * state object, count returns a number, and getPendingEvents returns the stored event entries as
 * JSON objects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A transaction on the SDK's database: reads the stored values and event entries; commit, then close.
 */
public interface SessionHandle {
    String get(String key);

    JSONObject readState();

    int count();

    List<JSONObject> getPendingEvents();

    void commit();

    void close();
}
