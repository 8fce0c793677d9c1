/*
 * Event record of type TIMESTAMP_PAIR that keeps two long values from its spec. populateJson puts
 * first and then second, and populateExtras adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimestampPairRecord extends EventRecord {
    /**
     * Set once in the constructor and not changed afterward.
     */
    private long first;
    private long second;

    public static TimestampPairSpec<?> createSpec() {
        return new TimestampPairSpecImpl(EventType.TIMESTAMP_PAIR);
    }

    protected TimestampPairRecord(TimestampPairSpec<?> s) {
        super(s);
        this.first = TimestampPairSpec.getFirst(s);
        this.second = TimestampPairSpec.getSecond(s);
    }

    @Override // com.apptimize.EventRecord
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.first);
        json.put("", this.second);
    }

    @Override // com.apptimize.EventRecord
    protected void populateExtras(JSONObject map) {
    }
}
