/*
 * Copies the entries of a ViewInfoMap built from a class, an index and an index key into a
 * Segment, turning every value into a string so Segment's string matching applies.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the selector Segment of a View or an Activity: its class, and its index under a key.
 */
final class SelectorFactory {
    private SelectorFactory() {
    }

    static Segment create(Class<?> type, String indexKey, Integer index) {
        final Map<String, String> attributes = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : new ViewInfoMap(type, index, indexKey).entrySet()) {
            // String.valueOf turns a null value into the text null rather than a null entry, so
            // Segment.match does not fail on it as null.
            attributes.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return new Segment(attributes);
    }
}
