/*
 * Logs the binding key and source method at debug level, passing a new Throwable so that the log
 * carries the stack of the writing call.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Traces the app's writes to overridden properties (when BuildFlags.traceOverrides is on).
 */
final class OverrideLogger {
    private static final String TAG = OverrideLogger.class.getSimpleName();

    private OverrideLogger() {
    }

    static void log(Binding binding, Method source) {
        Logger.debug(TAG, binding.getKey() + ' ' + source, new Throwable());
    }
}
