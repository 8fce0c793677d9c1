/*
 * Base of the setting kinds, holding only the shared id. The static fromJson picks the concrete
 * kind by testing the value in a fixed order, and each subclass adds its own typed value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value set directly by the server for a key, outside any test. Its kind follows from the value:
 * a list of change sets, an int, a double, a code-block method (scoped) or a string.
 */
public abstract class Setting {
    // JSON keys, blank like the package's other hidden keys
    private static final String ID_KEY = "";
    private static final String VALUE_KEY = "";
    private static final String SCOPED_KEY = "";

    private final long id;

    protected Setting(final long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static Setting fromJson(final JSONObject json, final SessionState state) throws JSONException {
        // getLong throws JSONException when the id is missing or isn't numeric.
        final long id = json.getLong(ID_KEY);
        // isNull is true for a missing key as well as a JSON null, and either becomes Java null.
        // Null then passes every instanceof test and reaches the scoped or string branch.
        final Object value = json.isNull(VALUE_KEY) ? null : json.get(VALUE_KEY);
        // Each element must be a JSON object. It is parsed as a RemoteConfig and wrapped as one
        // list item, in array order.
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<ListItem> groups = new ArrayList<ListItem>();
            for (int index = 0; index < array.length(); index++) {
                groups.add(new ListItem(RemoteConfig.fromJson(array.getJSONObject(index))));
            }
            return new ListSetting(id, groups);
        }
        // Integer is tested before Number: 3 gives an IntSetting and 3.5 a DoubleSetting. A whole
        // number too large for int is parsed by org.json as a Long, so it becomes a DoubleSetting.
        if (value instanceof Integer) {
            return new IntSetting(id, (Integer) value);
        }
        if (value instanceof Number) {
            return new DoubleSetting(id, ((Number) value).doubleValue());
        }
        // The scoped flag is checked only after the array and numeric kinds, so a number marked
        // scoped still becomes an IntSetting or DoubleSetting.
        if (json.optBoolean(SCOPED_KEY)) {
            return new ScopedSetting(id, (String) value);
        }
        // Any other value, such as a boolean or a nested object, is kept as its toString text, and
        // null stays null.
        return new StringSetting(id, value == null ? null : value.toString());
    }
}
