/*
 * Logs errors by code name through Logger.errorAlways. Only the overload that takes details also
 * records them, once setEventLog has supplied a context; before that, and in the other overloads,
 * reports are only logged.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports SDK errors by code to the log; the details that a caller gathers for a report are also recorded, once
 * setup has built the event log, as an internal event whose data they are.
 */
class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();

    /**
     * Volatile so a context set on one thread is seen by reporting threads without locking.
     */
    private volatile ApptimizeContext eventLog;

    void setEventLog(ApptimizeContext eventLog) {
        this.eventLog = eventLog;
    }

    public void report(ErrorCode code) {
        Logger.errorAlways(TAG, code.name());
    }

    public void report(ErrorCode code, Map<String, ?> details) {
        Logger.errorAlways(TAG, code.name() + " " + details);
        // Read once into a local so the null check and the call use the same context even if
        // setEventLog runs meanwhile.
        final ApptimizeContext log = eventLog;
        if (log != null) {
            // The details are copied into a new map before recording, so the caller may reuse or
            // change theirs afterwards.
            log.recordEvent(code.name(), EventType.INTERNAL, new HashMap<String, Object>(details));
        }
    }

    public void report(ErrorCode code, Throwable error) {
        Logger.errorAlways(TAG, code.name(), error);
    }
}
