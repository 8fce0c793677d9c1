/*
 * Has lifecycle calls (stop, isStopped, flush, releaseWait) and queueing calls that pass session
 * changes, prioritized events or an upload batch with its connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/** What the event log asks of its recorder; each call is carried out on the recorder's thread. */
interface RecorderCommands {
    void stop();

    boolean isStopped();

    void flush();

    void releaseWait();

    void queueSessionChange(String sessionId);

    void queueEvent(Event<?, ?> event, SendPriority priority);

    void queueUpload(List<JSONObject> entries, HttpURLConnection connection);
}
