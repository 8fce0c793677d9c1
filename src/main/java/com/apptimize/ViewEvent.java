package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view event (of a type such as the View being shown or used) that reports its event when it happens.
 */
class ViewEvent extends Element {
    // JSON keys; hidden, blank like the package's others
    static final String TYPE_FIELD = "";
    static final String EVENT_FIELD = "";

    private final String type;
    private final Object event;

    ViewEvent(String type, Object event) {
        this.type = type;
        this.event = event;
    }

    public String getType() {
        return type;
    }

    @Override
    public Object getEvent() {
        return event;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TYPE_FIELD, type);
        json.put(EVENT_FIELD, event);
    }
}
