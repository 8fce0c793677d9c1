/*
 * Event record of type ID_SET that carries a maximum count, a set of ids and a list of timed
 * entries, all copied from its spec when constructed. populateJson writes the count and the ids as
 * a JSON array. When any entries qualify, it also writes their start times under idKey.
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

class IdSetRecord extends EventRecord {
    /**
     * A fresh ArrayList copy, so later changes to the spec's list do not reach this record.
     */
    private final List<TimedEntry> entries;
    /**
     * Unmodifiable HashSet copy of the spec's ids. Duplicates collapse, and the JSON order follows
     * set iteration rather than input order.
     */
    private final Set<Long> ids;
    private final int maxCount;
    private static final String idKey;

    // Decodes the obfuscated string constant.
    static {
        // Single-string form of the same routine: each character is XORed with a key chosen by
        // position modulo 5, and the result is interned into idKey.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        int end = length;
        char[] buffer = chars;
        int state;
        if (length <= 1 && length > 0) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = position;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 75;
                            break;
                        case 1:
                            key = 76;
                            break;
                        case 2:
                            key = 33;
                            break;
                        case 3:
                            key = 23;
                            break;
                        default:
                            key = 122;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    position++;
                    if (end != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                state = 1;
                continue;
            }
            if (end <= position) {
                String value = new String(buffer).intern();
                idKey = value;
                break;
            }
            state = 0;
        }
    }

    public static IdSetSpec<?> createSpec() {
        return new IdSetSpecImpl(EventType.ID_SET);
    }

    protected IdSetRecord(IdSetSpec<?> s) {
        super(s);
        this.maxCount = IdSetSpec.getMaxCount(s);
        this.ids = Collections.unmodifiableSet(new HashSet<>(IdSetSpec.getIds(s)));
        this.entries = new ArrayList<>(IdSetSpec.getTimeGated(s));
    }

    /**
     * An entry contributes its start time only when its first and last times both differ from -1.
     * For entries (first 5, last 9) and (first -1, last 7), only the first one's start time is
     * written. With no qualifying entry the idKey field is left out, and when
     * EventRecord.singleIteration is set only the first entry is examined.
     */
    @Override // com.apptimize.EventRecord
    protected void populateJson(JSONObject json) throws JSONException {
        boolean singleIteration = EventRecord.singleIteration;
        json.put("", this.maxCount);
        json.put("", new JSONArray(this.ids));
        JSONArray startTimes = new JSONArray();
        for (TimedEntry entry : this.entries) {
            if (entry.getFirstTime() != -1L && entry.getLastTime() != -1L) {
                startTimes.put(entry.getStartTime());
            }
            if (singleIteration) {
                break;
            }
        }
        if (startTimes.length() > 0) {
            json.put(idKey, startTimes);
        }
    }
}
