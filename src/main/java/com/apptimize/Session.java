/*
 * An immutable value: each with-method returns a new Session that differs in one part, and the
 * constructor copies the id set and the settings map. toJson writes a three-element array of id,
 * enrolled ids and settings. fromJson reads the same positions and takes the test source
 * separately, because the JSON never holds it.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The user's session: its id, the tests the user is enrolled in, the synced settings and the tests known to it.
 * Its JSON form holds the first three; StateStore stores a test list after them.
 */
final class Session {
    private final long id;
    private final Set<Long> enrolledIds;
    private final Map<String, Object> settings;
    private final TestSource testSource;

    Session(long id, Set<Long> enrolledIds, Map<String, Object> settings, TestSource testSource) {
        this.id = id;
        // Copied and then wrapped, so later changes to the caller's set or map never show here.
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.settings = Collections.unmodifiableMap(new HashMap<String, Object>(settings));
        this.testSource = testSource;
    }

    Long getId() {
        return id;
    }

    Set<Long> getEnrolledIds() {
        // Returns a fresh mutable copy, so callers can change it without affecting this session.
        return new HashSet<Long>(enrolledIds);
    }

    Map<String, Object> getSettings() {
        // Already unmodifiable, so it is returned as is.
        return settings;
    }

    TestSource getTestSource() {
        return testSource;
    }

    Session withEnrolledIds(Set<Long> ids) {
        return new Session(id, ids, settings, testSource);
    }

    Session withSettings(Map<String, Object> values) {
        return new Session(id, enrolledIds, values, testSource);
    }

    Session withTestSource(TestSource source) {
        return new Session(id, enrolledIds, settings, source);
    }

    JSONArray toJson() {
        // Position 0 holds the id, 1 the id array and 2 the settings object; fromJson depends on
        // exactly this order.
        return new JSONArray().put(id).put(new JSONArray(enrolledIds)).put(new JSONObject(settings));
    }

    static Session fromJson(JSONArray json, TestSource testSource) throws JSONException {
        final Set<Long> ids = new HashSet<Long>();
        // getJSONArray and getJSONObject throw JSONException if a position is missing or holds
        // another type.
        final JSONArray idArray = json.getJSONArray(1);
        for (int i = 0; i < idArray.length(); i++) {
            // getLong accepts numbers and numeric strings. Duplicate ids collapse in the set.
            ids.add(idArray.getLong(i));
        }
        final Map<String, Object> settings = new HashMap<String, Object>();
        final JSONObject settingsJson = json.getJSONObject(2);
        final Iterator<String> keys = settingsJson.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Values are kept as org.json returns them, so nested objects stay JSONObject or
            // JSONArray, not maps or lists.
            settings.put(key, settingsJson.get(key));
        }
        return new Session(json.getLong(0), ids, settings, testSource);
    }
}
