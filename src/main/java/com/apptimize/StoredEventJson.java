/*
 * A JSONObject filled in its constructor from the id, the event's data and the attributes' JSON,
 * also holding the sink it was given.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One event as the server channel sends it back: its id, its data and the user's attributes. */
class StoredEventJson extends JSONObject {
    final EventSink sink;

    StoredEventJson(EventSink sink, Long eventId, StoredEvent event, UserAttributesData userAttributes)
            throws JSONException {
        super();
        this.sink = sink;
        put("", eventId);
        put("", event.getData());
        put("", userAttributes.toJson());
    }
}
