package com.apptimize;

import org.json.JSONObject;

class EmptyRecord extends Config {
    public static EmptySpec<?> createSpec() {
        return new EmptySpecImpl(EventType.EMPTY);
    }

    protected EmptyRecord(EmptySpec<?> s) {
        super(s);
    }

    @Override // com.apptimize.Config
    protected void populateJson(JSONObject json) {
    }
}
