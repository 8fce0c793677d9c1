/*
 * Implementations get one call with a test id per read of that test's values, and one per tracked
 * event with its name, type and metadata.
 */
package com.apptimize;

import java.util.Map;

/**
 * Listener of what the experiment store records: reads of a test's values and tracked events.
 */
interface EventListener {
    void onValueRead(long testId);

    void onEvent(String event, EventType type, Map<String, Object> metadata);
}
