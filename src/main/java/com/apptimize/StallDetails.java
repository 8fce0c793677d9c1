/*
 * A map of report details that also keeps the reporting PollingThread in a field, outside the
 * map's entries.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Details of a THREAD_STALLED report from the PollingThread watchdog.
 */
final class StallDetails extends HashMap<String, Object> {
    final PollingThread thread;

    StallDetails(PollingThread thread, String source, String message) {
        this.thread = thread;
        // the keys are hidden names, blank like the package's others
        put("", source);
        put("", message);
    }
}
