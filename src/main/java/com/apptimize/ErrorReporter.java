package com.apptimize;

import java.util.Map;

/**
 * Reports SDK errors by code, with optional details, to the diagnostics log.
 */
class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();

    public void report(ErrorCode code) {
        Logger.errorAlways(TAG, code.name());
    }

    public void report(ErrorCode code, Map<String, ?> details) {
        Logger.errorAlways(TAG, code.name() + " " + details);
    }

    public void report(ErrorCode code, Throwable error) {
        Logger.errorAlways(TAG, code.name(), error);
    }
}
