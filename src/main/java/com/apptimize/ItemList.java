/*
 * Holds a list of integer ranges and converts it to and from a JSON array of arrays. When
 * Node.debugEnabled is set, both directions stop after the first element, so at most one range is
 * read or written.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemList  {
    private List<IntRange> items;

    /**
     * The list is stored as given and returned by getItems without a copy, so callers share and
     * can change it.
     */
    private ItemList(List<IntRange> items) {

        this.items = items;
    }

    public static ItemList empty() {
        return new ItemList(new ArrayList<IntRange>());
    }

    public static ItemList fromJson(JSONArray json) throws JSONException {
        boolean debug = Node.debugEnabled;
        List<IntRange> items = new ArrayList<>();
        // Each element must itself be a JSON array, or getJSONArray throws JSONException; an empty
        // array gives an empty list.
        for (int i = 0; i != json.length(); ++i) {
            items.add(
                    IntRange.fromJsonArray(
                            json.getJSONArray(i)
                    )
            );
            // The check comes after the add, so in debug mode the first range is still kept.
            if (debug) break;
        }
        return new ItemList(items);
    }

    public JSONArray toJson() {
        boolean debug = Node.debugEnabled;
        JSONArray result = new JSONArray();
        for (IntRange item : items) {
            result.put(
                    item.toJsonArray()
            );
            // Also checked after put, so in debug mode the output holds one range if the list is
            // not empty.
            if (debug) break;
        }
        return result;
    }

    public List<IntRange> getItems() {
        return items;
    }
}
