/*
 * Appends each event as a one-entry map and hands out snapshots of the list; the event type and
 * value reads are ignored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The events tracked for the user, oldest first, each as its name mapped to its data; the experiment store tells
 * it of each one.
 */
class HistoryStore implements EventListener {
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

    @Override
    public void onValueRead(long testId) {
        // reads of a test's values are not events
    }

    @Override
    public synchronized void onEvent(String event, EventType type, Map<String, Object> metadata) {
        // Copies the metadata, so later changes by the caller do not reach the stored event; null
        // becomes an empty map.
        final Map<String, Object> data = metadata == null
                ? new HashMap<String, Object>() : new HashMap<String, Object>(metadata);
        events.add(Collections.<String, Object>singletonMap(event, data));
    }

    synchronized List<Map<String, Object>> getEvents() {
        // A shallow copy: the list is new, but the event maps inside it are shared.
        return new ArrayList<Map<String, Object>>(events);
    }
}
