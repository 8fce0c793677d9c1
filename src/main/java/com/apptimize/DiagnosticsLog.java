/*
 * Keeps a bounded queue of formatted log lines. record() adds a line and drops the oldest when
 * full, and report() drains the whole queue at once. The lines go into a message queued on the
 * core's event sink, or into logcat when there is no core or no sink. Both methods touch the deque
 * under the class monitor.
 */
package com.apptimize;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the latest log records so they can be reported on demand: to the preview channel that asks for them.
 */
final class DiagnosticsLog {
    // JSON key of the records in the report; hidden, blank like the package's others
    static final String RECORDS_KEY = "";
    private static final String TAG = DiagnosticsLog.class.getSimpleName();
    /**
     * At most 100 lines are kept; the 101st record evicts the oldest.
     */
    private static final int MAX_RECORDS = 100;
    private static final Deque<String> records = new ArrayDeque<String>();

    private DiagnosticsLog() {
    }

    static synchronized void record(String level, String tag, String message, Throwable throwable) {
        // Eviction happens before the add, so the size never exceeds MAX_RECORDS.
        if (records.size() >= MAX_RECORDS) {
            records.removeFirst();
        }
        // A throwable's stack trace follows the message after a newline; a null throwable adds
        // nothing.
        records.addLast(level + " " + tag + " " + message
                + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
    }

    /**
     * Empties the records into one message that the preview channel queues (the channel's report command sends it
     * with the others); without a channel, into the log.
     */
    static void report() {
        final JSONArray lines;
        synchronized (DiagnosticsLog.class) {
            // Copied and cleared in one locked step, so a record made while reporting goes into
            // the next report.
            lines = new JSONArray(records);
            records.clear();
        }
        final ApptimizeCore core = Apptimize.core;
        final EventSink sink = core == null ? null : core.getEventSink();
        // No running core or no sink: each line goes to logcat as its own entry and is not kept.
        if (sink == null) {
            for (int i = 0; i < lines.length(); i++) {
                Log.i(TAG, lines.optString(i));
            }
            return;
        }
        try {
            sink.queueMessage(new JSONObject().put(RECORDS_KEY, lines));
        } catch (JSONException e) {
            Logger.warning(TAG, TAG, e);
        }
    }
}
