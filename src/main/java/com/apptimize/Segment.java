/*
 * An immutable attribute map with JSON round-trips for single segments and lists. score and
 * compare share match: every attribute this segment names must be found in the target and be
 * equal, otherwise the result is -1. score may also resolve the value through a scope, while
 * compare may compare it with a comparator. When all attributes match, the result is the count of
 * attributes. equals and hashCode go by the attribute map, so segments work as set members and map
 * keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of attribute values (a selector component, or a segment of users). A segment matches another one
 * when every attribute it names has the same value there; the match scores how many attributes it names.
 */
public class Segment {
    /**
     * Copied and wrapped as unmodifiable in the constructor, so later changes to the caller's map
     * never reach the segment.
     */
    private final Map<String, String> attributes;

    public Segment(final Map<String, String> attributes) {
        this.attributes = Collections.unmodifiableMap(new HashMap<String, String>(attributes));
    }

    /** Scores this segment against the given one; values it lacks come from the scope. -1 if no match. */
    public int score(final Segment target, final Scope scope) {
        return match(target, scope, null);
    }

    /** Scores this segment against the given one, comparing values with the comparator. -1 if no match. */
    public int compare(final Segment target, final Comparator<String> comparator) {
        return match(target, null, comparator);
    }

    /**
     * Example: this {a=1,b=2} against target {a=1,b=2,c=3} gives 2. Against target {a=1} with no
     * scope it gives -1. An empty segment matches any target with 0.
     */
    private int match(final Segment target, final Scope scope, final Comparator<String> comparator) {
        int score = 0;
        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            String actual = target.attributes.get(entry.getKey());
            // The scope is consulted only for keys the target lacks, and a value the target has is
            // never replaced. compare passes no scope, so a missing key always fails there.
            if (actual == null && scope != null) {
                actual = scope.resolve(entry.getKey());
            }
            // A null on either side fails the match, even when both sides are null.
            if (actual == null || entry.getValue() == null) {
                return -1;
            }
            // With a comparator, any two values it reports as 0 count as the same, e.g. a
            // case-insensitive one matches Foo and foo. Without a comparator the match is exact
            // String equality.
            final boolean same = comparator != null
                    ? comparator.compare(entry.getValue(), actual) == 0
                    : entry.getValue().equals(actual);
            if (!same) {
                return -1;
            }
            score++;
        }
        return score;
    }

    public JSONObject toJson() {
        return new JSONObject(attributes);
    }

    /**
     * The list keeps the array's order. An element that isn't a JSON object makes getJSONObject
     * throw JSONException.
     */
    public static List<Segment> fromJsonArray(final JSONArray array) throws JSONException {
        final List<Segment> segments = new ArrayList<Segment>();
        for (int index = 0; index < array.length(); index++) {
            segments.add(new Segment(JsonUtil.parseMap(array.getJSONObject(index), String.class)));
        }
        return segments;
    }

    public static JSONArray toJsonArray(final List<Segment> segments) {
        final JSONArray array = new JSONArray();
        for (final Segment segment : segments) {
            array.put(segment.toJson());
        }
        return array;
    }

    /** The path of segments as one string. */
    public static String join(final List<Segment> segments) {
        // Segment order is kept, so the same segments in another order give a different string.
        return toJsonArray(segments).toString();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Segment && attributes.equals(((Segment) other).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }
}
