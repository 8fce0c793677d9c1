/*
 * Pairs an event's JSON with an optional id read from it: fromJson leaves the id null when the key
 * is absent and keeps the whole object, id field included, as the data.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One event of the execution data that the server sent, with its id where it has one. */
final class StoredEvent {
    private final Long id;
    private final JSONObject data;

    StoredEvent(Long id, JSONObject data) {
        this.id = id;
        this.data = data;
    }

    static StoredEvent fromJson(JSONObject json) throws JSONException {
        return new StoredEvent(json.has("") ? Long.valueOf(json.getLong("")) : null, json);
    }

    Long getId() {
        return id;
    }

    JSONObject getData() {
        return data;
    }
}
