/*
 * Turns a PreviousSessionEvent builder into a record that writes the earlier session id into its
 * JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The session id that was current before a session change. */
class PreviousSessionRecord extends EventRecord {
    private final String previousSessionId;

    public static PreviousSessionEvent createSpec() {
        return new PreviousSessionEvent(EventType.PREVIOUS_SESSION);
    }

    protected PreviousSessionRecord(PreviousSessionEvent s) {
        super(s);
        // The id is read once at construction, so a later setPreviousSessionId on the builder does
        // not reach this record.
        this.previousSessionId = PreviousSessionEvent.getPreviousSessionId(s);
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // A null id leaves the key out, because org.json's put with a null value removes the
        // mapping.
        json.put("", this.previousSessionId);
    }
}
