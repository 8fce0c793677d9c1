/*
 * Builds a map of two details about a JSON failure: the key of the loader reached from the value
 * holder, and the exception's message. The owner store, the value holder and the exception are
 * also kept as fields next to the map entries.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Subclasses HashMap, so an instance can be passed anywhere a String-to-Object map is expected.
 */
class ErrorDetailsMap extends HashMap<String, Object> {
    final ParserHolder valueInfo;
    final JSONException error;
    final PersistentStore owner;
    private static final String[] strings;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // Decodes the string table; each character is XORed with a five-value rolling key.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 67;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 104;
                        break;
                    default:
                        key = 2;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    ErrorDetailsMap(PersistentStore owner, ParserHolder valueInfo, JSONException error) {
        this.owner = owner;
        this.valueInfo = valueInfo;
        this.error = error;
        // Both entries are written in the constructor, so the map holds them from creation. If
        // getMessage() returns null, HashMap stores null as the value of the second entry.
        this.put(strings[0], ParserHolder.getLoader(valueInfo).getKey());
        this.put(strings[1], error.getMessage());
    }
}
