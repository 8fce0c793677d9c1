/*
 * Models a named batch of event nodes with an optional timestamp and with any and all targeting
 * rules. Its JSON keys and fallback name come from a string table built in the static initializer.
 * fromJson reads both rule sets, the name, the timestamp and two event arrays, and the constructor
 * then stamps elements of each JsonUpdate with the batch timestamp. As a ConfigNode its events are
 * its children; as a ConfigSource it exposes its rule conditions to matchers and to device and
 * user JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named batch of events together with device and user properties.
 */
public class EventBatch implements PropertyHolder, ConfigSource, ConfigNode {

    private AnyRules anyRules;
    private AllRules allRules;
    private String name;
    private Long timestamp;
    /**
     * Holds the nodes in the order read: those from the first parsed array come before those from
     * the second.
     */
    private List<? extends Node> events;

    /**
     * Indexed by fromJson and toJson for JSON keys and names; filled by the static initializer at
     * the end of the class.
     */
    private static final String[] STRINGS;

    public EventBatch(AnyRules anyRules, AllRules allRules, String name, Long timestamp, List<? extends Node> events) {
        this.anyRules = anyRules;
        this.allRules = allRules;
        this.name = name;
        this.timestamp = timestamp;
        // events must be non-null, since the loop below iterates it; a null timestamp is passed on
        // to the elements as null.
        this.events = events;

        // Pushes the batch timestamp down to the elements of each update
        for (Node event : events) {
            if (event instanceof JsonUpdate) {
                JsonUpdate update = (JsonUpdate) event;
                for (Element element : update.getSource().entries) {
                    element.setTimestamp(timestamp);
                    if (Node.debugEnabled) {
                        break;
                    }
                }
            }
            if (Node.debugEnabled) {
                break;
            }

        }
    }

    /**
     * Parses a batch from JSON.
     */
    public static EventBatch fromJson(JSONObject json, SessionState state) throws JSONException {
        AnyRules anyRules = AnyRules.fromJson(json, state);
        AllRules allRules = AllRules.fromJson(json, state);
        String name = json.optString(STRINGS[6]);
        // optString yields an empty string for a missing key, so a missing or empty name falls
        // back to a fixed name from the table.
        if (name == null || "".equals(name)) {
            name = STRINGS[5];
        }
        // -1 marks a missing timestamp and becomes null, so a stored value of -1 is also read as
        // null.
        Long timestamp = json.optLong(STRINGS[8], -1L);
        if (timestamp == -1) {
            timestamp = null;
        }
        List<Node> events = new ArrayList<Node>();

        // Events from this key are appended before those from the next one.
        parseEvents(events, json, STRINGS[7], state);

        parseEvents(events, json, STRINGS[4], state);

        return new EventBatch(anyRules, allRules, name, timestamp, events);
    }

    private static void parseEvents(List<Node> eventsOut, JSONObject json, String arrayName, SessionState state) throws JSONException {
        // optJSONArray returns null for a missing or non-array value, and then nothing is added;
        // getJSONObject throws JSONException when an entry is not an object.
        JSONArray events = json.optJSONArray(arrayName);
        if (events != null) {
            int len = events.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonEvent = events.getJSONObject(i);
                // Node.fromJson picks the concrete node type from the entry.
                Node event = Node.fromJson(jsonEvent, state);
                eventsOut.add(event);
                if (Node.debugEnabled) {
                    break;
                }
            }
        }
    }

    /**
     * Serializes this batch to JSON.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        anyRules.writeJson(json);
        allRules.writeJson(json);

        // name must be non-null, since equals is called on it; the name is written only when it
        // differs from the table entry.
        if (!name.equals(STRINGS[1])) {
            json.put(STRINGS[0], name);
        }
        if (timestamp != null) {
            json.put(STRINGS[3], timestamp);
        }

        // The events key is left out entirely when the list is empty.
        if (!events.isEmpty()) {
            // This local array shadows the field, so the loop reads the field through this.events.
            JSONArray events = new JSONArray();
            for (Node event : this.events) {
                events.put(event.toJson());
                if (Node.debugEnabled) {
                    break;
                }
            }
            json.put(STRINGS[2], events);
        }

        return json;
    }



    /**
     * Device properties of the batch.
     */
    @Override
    public List<TargetingCondition> getAnyConditions() {
        return anyRules.getConditions();
    }

    /**
     * User properties of the batch.
     */
    @Override
    public List<TargetingCondition> getAllConditions() {
        return allRules.getConditions();
    }

    /**
     * Events contained in this batch.
     */
    public List<? extends Node> getEvents() {
        return events;
    }

    public String getName() {
        return name;
    }

    @Override public Long getTimestamp() {
        return timestamp;
    }

    @Override public JSONArray toDeviceJson(SessionState environment) throws JSONException {
        // Device JSON lists only the any-conditions that match the environment.
        return TargetingCondition.toJsonArrayFor(TargetingCondition.filterMatching(this.getAnyConditions(), environment), environment);
    }

    @Override public JSONArray toUserJson(SessionState environment) throws JSONException {
        // User JSON lists only the all-conditions that do not match the environment.
        return TargetingCondition.toJsonArrayFor(TargetingCondition.filterNotMatching(this.getAllConditions(), environment), environment);
    }

    @Override public boolean accepts(ConditionMatcher matcher) {
        // Double dispatch: the matcher chooses its handling for an EventBatch.
        return matcher.accepts(this);
    }

    @Override public List<ConfigNode> getChildren() {
        // The events are copied into a new list and wrapped unmodifiably, so callers cannot change
        // the batch through it, and later changes to the events list do not show in the returned
        // list.
        return Collections.unmodifiableList(new ArrayList<ConfigNode>(getEvents()));
    }

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
