/*
 * Parses the events array of a preview server response into a read-only list of StoredEvent.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Execution data that the preview server sends: the events it holds. */
final class ExecutionData {
    private final List<StoredEvent> events;

    private ExecutionData(List<StoredEvent> events) {
        this.events = Collections.unmodifiableList(events);
    }

    static ExecutionData fromJson(JSONObject json, SessionState state) throws InvalidDataException, JSONException {
        // A missing or non-array events field throws JSONException straight from here.
        final JSONArray array = json.getJSONArray("");
        final List<StoredEvent> events = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                events.add(StoredEvent.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new InvalidDataException(e);
        }
        return new ExecutionData(events);
    }

    List<StoredEvent> getEvents() {
        return events;
    }
}
