/*
 * Callbacks for the preview connection: one when it connects, one for each JSON message, and one
 * when a retry ends.
 */
package com.apptimize;

import org.json.JSONObject;

/** Hears what the preview connection brings. */
interface MessageListener {
    void onConnected();

    void onMessage(JSONObject message);

    void onRetryDone();
}
