/*
 * Event record for session events: it copies session ids and timed page entries from a builder and
 * writes them into JSON. populateJson first adds the session-id array through populateExtras. It
 * then builds an array of page entries, keeping only entries whose start and last times are both
 * set. That page array is added only when at least one entry qualifies, so the key may be absent.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionEventData extends EventRecord {
    /**
     * Held as a set, so duplicate ids from the builder collapse to one.
     */
    private final Set<Long> sessionIds;
    private final List<TimedEntry> pageEvents;
    private static final String jsonKey;

    // Decodes the stored key string with a repeating five-value XOR key
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        jsonKey = new String(chars).intern();
    }

    /**
     * Returns a builder preset to the SESSION event type.
     */
    public static SessionEventDataBuilder<?> newBuilder() {
        return new SessionEventDataBuilderImpl(EventType.SESSION);
    }

    protected SessionEventData(SessionEventDataBuilder<?> builder) {
        super(builder);
        this.sessionIds = Collections.unmodifiableSet(new HashSet<>(SessionEventDataBuilder.getSessionIds(builder)));
        // Copied into a plain ArrayList and not wrapped as unmodifiable, unlike sessionIds.
        this.pageEvents = new ArrayList<>(SessionEventDataBuilder.getPageEvents(builder));
    }

    @Override
    protected void populateJson(JSONObject jsonObject) throws JSONException {
        boolean iter = EventRecord.singleIteration;

        populateExtras(jsonObject);
        JSONArray pagesArray = new JSONArray();
        for (TimedEntry timedEntry : pageEvents) {
            // -1 marks an unset time, and an entry missing either time is left out.
            if (timedEntry.getStartTime() != -1L
                    && timedEntry.getLastTime() != -1L
            ) {
                pagesArray.put(timedEntry.toJson());
            }
            if (iter) break;
        }
        // An empty array is not written, so readers find no key rather than an empty list.
        if(pagesArray.length() > 0) {
            jsonObject.put(jsonKey, pagesArray);
        }
    }

    @Override
    protected void populateExtras(JSONObject jsonObject) throws JSONException {
        // The array lists ids in the HashSet's iteration order, which has no fixed sequence.
        jsonObject.put("", new JSONArray(sessionIds));
    }
}
