/*
 * Converts org.json trees into plain Java maps, lists and scalars by recursing through objects and
 * arrays. parseMap and valuesEqual are built on that conversion: one casts each converted entry to
 * a type, and the other compares two values after converting both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtil {
    private JsonUtil() {
    }

    /** Converts a JSON value (object, array, NULL or scalar) into plain Java maps, lists and scalars. */
    static Object toJava(final Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            // The list is sized to the array's length up front.
            final List<Object> result = new ArrayList<Object>(array.length());
            for (int index = 0; index < array.length(); index++) {
                // opt returns the raw element, so nested objects and arrays are converted in turn.
                result.add(toJava(array.opt(index)));
            }
            return result;
        }
        // JSONObject.NULL becomes Java null, so a JSON null inside an object becomes a null map
        // value in toMap.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, booleans and numbers pass through unchanged.
        return value;
    }

    static Map<String, Object> toMap(final JSONObject object) {
        final Map<String, Object> result = new HashMap<String, Object>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            result.put(key, toJava(object.opt(key)));
        }
        return result;
    }

    /** Reads every entry of the object as a value of the given type. */
    static <T> Map<String, T> parseMap(final JSONObject object, final Class<T> type) {
        final Map<String, T> result = new HashMap<String, T>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // type.cast throws ClassCastException at the first entry whose converted value is not
            // a T; null values pass. For example, {"a":1} read with Integer.class succeeds, but
            // read with String.class it throws.
            result.put(key, type.cast(toJava(object.opt(key))));
        }
        return result;
    }

    /** Compares two values by their JSON form; numbers compare by value. */
    static boolean valuesEqual(final Object first, final Object second) throws JSONException {
        // wrap gives collections, maps and arrays their JSON form, so after toJava a List compares
        // equal to a JSONArray with the same contents.
        final Object left = toJava(JSONObject.wrap(first));
        final Object right = toJava(JSONObject.wrap(second));
        if (left instanceof Number && right instanceof Number) {
            // Comparing as doubles makes Integer 1, Long 1 and Double 1.0 equal, which equals
            // would not do across boxed types.
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        // Two nulls, including two JSON nulls, count as equal.
        return left == null ? right == null : left.equals(right);
    }
}
