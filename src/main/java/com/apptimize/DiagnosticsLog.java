package com.apptimize;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the latest log records so they can be reported on demand.
 */
final class DiagnosticsLog {
    private static final String TAG = DiagnosticsLog.class.getSimpleName();
    private static final int MAX_RECORDS = 100;
    private static final Deque<String> records = new ArrayDeque<String>();

    private DiagnosticsLog() {
    }

    static synchronized void record(String level, String tag, String message, Throwable throwable) {
        if (records.size() >= MAX_RECORDS) {
            records.removeFirst();
        }
        records.addLast(level + " " + tag + " " + message
                + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
    }

    static synchronized void report() {
        while (!records.isEmpty()) {
            Log.i(TAG, records.removeFirst());
        }
    }
}
