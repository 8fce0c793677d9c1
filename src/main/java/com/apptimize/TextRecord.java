/*
 * Event record of type TEXT that keeps the string from its spec and writes it as its single field
 * in populateJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TextRecord extends EventRecord {
    private final String value;

    public static RecordSpec<?> createSpec() {
        return new TextRecordSpec(EventType.TEXT);
    }

    protected TextRecord(RecordSpec<?> s) {
        super(s);
        this.value = RecordSpec.getText(s);
    }

    @Override // com.apptimize.EventRecord
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.value);
    }
}
