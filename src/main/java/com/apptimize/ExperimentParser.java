/*
 * Walks a parsed JSON tree depth first and gathers every object key, at any depth, that the
 * record's content also has; arrays are entered, but their indexes never count as keys.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Collects the names of the experiments that content refers to, as listed by its stored record.
 */
final class ExperimentParser {
    private final ContentRecord record;
    /**
     * Grows across parse calls and is handed out live by getResult, so repeated keys collapse and
     * earlier finds stay.
     */
    private final Set<String> result = new HashSet<String>();

    ExperimentParser(ContentRecord record) {
        this.record = record;
    }

    void parse(Object json) {
        if (json instanceof JSONObject) {
            final JSONObject object = (JSONObject) json;
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                // With no record or no content nothing is collected, but the walk still goes on
                // into the children.
                if (record != null && record.getContent() != null && record.getContent().has(key)) {
                    result.add(key);
                }
                parse(object.opt(key));
            }
        } else if (json instanceof JSONArray) {
            final JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                parse(array.opt(i));
            }
        }
    }

    Set<String> getResult() {
        return result;
    }
}
