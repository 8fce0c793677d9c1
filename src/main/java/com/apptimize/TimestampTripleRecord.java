/*
 * Event record of type TIMESTAMP_TRIPLE that keeps three long values read from its spec when
 * constructed. populateJson puts them in the order first, second, third, and populateExtras is
 * empty, so nothing else is added.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimestampTripleRecord extends EventRecord {
    /**
     * Set once in the constructor and not changed afterward.
     */
    private long first;
    private long second;
    private long third;

    public static TimestampTripleSpec<?> createSpec() {
        return new TimestampTripleSpecImpl(EventType.TIMESTAMP_TRIPLE);
    }

    protected TimestampTripleRecord(TimestampTripleSpec<?> s) {
        super(s);
        this.first = TimestampTripleSpec.getFirst(s);
        this.second = TimestampTripleSpec.getSecond(s);
        this.third = TimestampTripleSpec.getThird(s);
    }

    @Override // com.apptimize.EventRecord
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.first);
        json.put("", this.second);
        json.put("", this.third);
    }

    @Override // com.apptimize.EventRecord
    protected void populateExtras(JSONObject map) {
    }
}
