/*
 * A SessionHandle that is also notified when events are queued or sent and when a variable is set
 * or removed.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface WriteTransaction extends SessionHandle {
    void onEventsQueued(List<EventRecord> records);

    void onEventsSent(List<JSONObject> batch);

    void onVariableChanged(String key, String value);

    void onVariableRemoved(String key);
}
