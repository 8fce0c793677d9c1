/*
 * An immutable config holding a name, a description and a list of event bundles, read from and
 * written to JSON. The JSON keys are decoded once into jsonKeys: index 0 is the name, 1 is the
 * rules array and 2 is the description. toJson hands this instance to RemoteConfigJson to build
 * the output object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * The key order matters: fromJson reads index 1 as an array and indexes 0 and 2 as strings, so
     * reordering the initializer changes which field each key fills.
     */
    static final String[] jsonKeys;
    public final List<EventBundle> rules;
    public final String name;
    public final String description;

    private RemoteConfig(List<EventBundle> rules, String name, String description) {
        // unmodifiableList wraps the list without copying it, so callers cannot add to rules
        // through this field, but changes to the list passed in would still show through.
        this.rules = Collections.unmodifiableList(rules);
        this.name = name;
        this.description = description;
    }

    /**
     * Every key is required: getJSONArray and getString throw JSONException when a key is missing,
     * and getJSONArray also throws when the value is not an array; there are no defaults. The
     * rules are parsed before the name and description are read, so a bad rules array fails first.
     */
    public static RemoteConfig fromJson(JSONObject json) throws JSONException {
        return new RemoteConfig(
                EventBundle.fromJsonArray(json.getJSONArray(jsonKeys[1])),
                json.getString(jsonKeys[0]),
                json.getString(jsonKeys[2])
        );
    }

    public JSONObject toJson() throws JSONException {
        // The returned object is built from this instance and can throw JSONException while it is
        // being constructed.
        return new RemoteConfigJson(this);
    }

    static {
        // Runs once at class load, so the keys are ready before fromJson can be called.
        String[] parts = new String[3];
        parts[0] = decode("");
        parts[1] = decode("");
        parts[2] = decode("");
        jsonKeys = parts;
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Uses its own mask cycle of 17, 60, 19, 7, 30; for example, index 6 gives 6 % 5 = 1 and
        // mask 60.
        char[] enc = encoded.toCharArray();
        int off = 0;
        while (off < enc.length) {
            int mask;
            switch (off % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 30;
            }
            enc[off] = (char) (enc[off] ^ mask);
            ++off;
        }
        return new String(enc).intern();
    }
}
