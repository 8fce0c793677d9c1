/*
 * Base class for bundle entries: subclasses supply their JSON form and the event they report,
 * while the base keeps only an optional timestamp that is set from outside.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an {@link EventBundle}: a change or an event that applies where the bundle's selector
 * path matches.
 */
public abstract class Element {
    /**
     * Null until setTimestamp is called; a later call replaces the earlier value.
     */
    private Long timestamp;

    /** The time of the batch that delivered this element, or null. */
    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    /** Writes this element into the JSON form of its bundle. */
    public abstract void writeTo(JSONObject json) throws JSONException;

    /** What is reported when this element applies. */
    public abstract Object getEvent();
}
