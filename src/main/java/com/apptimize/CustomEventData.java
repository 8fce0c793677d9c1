/*
 * Event record for custom events: it copies a page name and a property map out of a builder and
 * writes both into the record's JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CustomEventData extends EventRecord {
    private final String pageName;
    private final Map<String, Object> properties;

    /**
     * Returns a builder preset to the CUSTOM event type.
     */
    public static EventDataBuilder<?> newBuilder() {
        return new CustomEventDataBuilder(EventType.CUSTOM);
    }

    protected CustomEventData(EventDataBuilder<?> builder) {
        super(builder);
        pageName = EventDataBuilder.getPageName(builder);
        // Copying into a new HashMap before wrapping it keeps later changes to the builder's map
        // out of this record.
        properties = Collections.unmodifiableMap(new HashMap<>(EventDataBuilder.getProperties(builder)));
    }

    @Override
    protected void populateJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("", pageName);
        // The property map is turned into a nested JSONObject rather than being stored as a Map.
        jsonObject.put("", new JSONObject(properties));
    }
}
