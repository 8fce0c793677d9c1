/*
 * Groups a list of Element entries with a list of Segment attributes and converts bundles to and
 * from JSON. fromJson reads the entries through ElementReader and the attributes from an array
 * under a STRINGS key. writeJson puts the attributes array under another STRINGS key and lets each
 * Element write its own fields into the same object. Static helpers turn a JSON array into a list
 * of bundles and back, and merge the entries of many bundles into one list. Each loop reads the
 * static singleIteration flag once on entry and stops after the first item when the flag is set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBundle {
    public final List<Element> entries;
    public final List<Segment> attributes;
    /**
     * Static switch read by the loops below; while it is true, each of them handles at most one
     * item.
     */
    public static boolean singleIteration;
    static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                decode(""),
                decode("")
        };
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public EventBundle(List<Element> entries, final List<Segment> attributes) {
        // The lists are wrapped, not copied, so later changes to the caller's lists show through
        // these read-only views.
        this.entries = Collections.unmodifiableList(entries);
        this.attributes = Collections.unmodifiableList(attributes);
    }

    public static EventBundle fromJson(final JSONObject jo) throws JSONException {
        final List<Element> entries = ElementReader.read(jo);
        final JSONArray attributesArray = jo.getJSONArray(STRINGS[0]);
        final List<Segment> attributes = Segment.fromJsonArray(attributesArray);
        return new EventBundle(entries, attributes);
    }

    public void writeJson(final JSONObject jo) throws JSONException {
        boolean singleIteration = EventBundle.singleIteration;
        jo.put(STRINGS[1], Segment.toJsonArray(this.attributes));
        // Each Element adds its fields straight into jo next to the attributes array, so when two
        // writes use the same key the later put replaces the earlier value.
        for (Element element : this.entries) {
            element.writeTo(jo);
            if (singleIteration) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jo = new JSONObject();
        this.writeJson(jo);
        return jo;
    }

    public static List<EventBundle> fromJsonArray(final JSONArray array) throws JSONException {
        boolean singleIteration = EventBundle.singleIteration;
        final List<EventBundle> bundles = new ArrayList<>();
        int i = 0;
        // The bounds check sits inside the do-while body: once i reaches array.length() the method
        // returns, so an empty array yields an empty list. When singleIteration is set, the loop
        // ends after index 0.
        do {
            if (i < array.length()) {
                final JSONObject jo = array.getJSONObject(i);
                bundles.add(EventBundle.fromJson(jo));
            }
            else {
                return bundles;
            }
            ++i;
        } while (!singleIteration);
        return bundles;
    }

    public static JSONArray toJsonArray(final List<EventBundle> bundles) throws JSONException {
        boolean singleIteration = EventBundle.singleIteration;
        final JSONArray array = new JSONArray();
        for (EventBundle bundle : bundles) {
            // Each bundle becomes its own JSONObject through toJson, in list order.
            array.put(bundle.toJson());
            if (singleIteration) {
                break;
            }
        }
        return array;
    }

    public static List<Element> flattenEntries(final List<EventBundle> bundles) {
        boolean singleIteration = EventBundle.singleIteration;
        final List<Element> entries = new ArrayList<>();
        for (EventBundle eventBundle : bundles) {
            // The result keeps the bundle order, and within each bundle the order of its entries.
            entries.addAll(eventBundle.entries);
            if (singleIteration) {
                break;
            }
        }
        return entries;
    }
}
