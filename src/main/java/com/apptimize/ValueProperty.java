/*
 * Operand whose value is the session attribute stored under a fixed name, read from the
 * SessionState each time it is evaluated. It serializes itself as just that name under one JSON
 * key. When its value is missing it logs a verbose message that names the attribute.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ValueProperty extends Operand {
    private String name;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int position = 0;
        while (position < chars.length) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        return new String(chars).intern();
    }

    public ValueProperty(String name) {
        // The superclass receives null; the value comes only from the name and the context passed
        // to getValue.
        super(null);
        this.name = name;
    }

    @Override
    public Object getValue(SessionState context) {
        // Looked up on every call rather than cached, so the result follows the session's current
        // attributes.
        return context.getAttributes().get(this.name);
    }

    @Override
    public void writeJson(JSONObject object) throws JSONException {
        // Only the name is written; no attribute value goes into the JSON.
        object.put(strings[2], this.name);
    }

    @Override
    public void onMissingValue() {
        Logger.verboseAlways(TargetingCondition.TAG, strings[0] + this.name + strings[1]);
    }
}
