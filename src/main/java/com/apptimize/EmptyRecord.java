/*
 * Event record of type EMPTY that adds no fields of its own to the JSON.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyRecord extends EventRecord {
    public static EmptySpec<?> createSpec() {
        return new EmptySpecImpl(EventType.EMPTY);
    }

    protected EmptyRecord(EmptySpec<?> s) {
        super(s);
    }

    @Override // com.apptimize.EventRecord
    protected void populateJson(JSONObject json) {
    }
}
