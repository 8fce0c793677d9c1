/*
 * Event record of type INT_VALUE that holds one int from its spec and writes it as a single JSON
 * field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IntRecord extends EventRecord {
    private int value;

    public static IntSpec<?> createSpec() {
        return new IntSpecImpl(EventType.INT_VALUE);
    }

    protected IntRecord(IntSpec<?> s) {
        super(s);
        this.value = IntSpec.getValue(s);
    }

    @Override // com.apptimize.EventRecord
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.value);
    }

    /**
     * Left empty, so this type adds no extra fields.
     */
    @Override // com.apptimize.EventRecord
    protected void populateExtras(JSONObject map) {
    }
}
