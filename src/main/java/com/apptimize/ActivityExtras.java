/*
 * A map of extras describing an activity. It holds the activity class name under a key the caller
 * supplies, and, when given, a parent activity's class name and a page adapter position under two
 * keys from a fixed string table. The table is built once by the static initializer, so the
 * constructor can index it.
 */
package com.apptimize;

import java.util.HashMap;

final class ActivityExtras extends HashMap<String, Object> {
    final String classKey;
    final Class classValue;
    final Class parentActivityClass; // Parent Activity (if any)
    final Integer pageAdapterPosition;

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys, chosen by its index modulo 5, so the key
        // pattern repeats every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ActivityExtras(String classKey, Class classValue, Class parentActivityClass, Integer pageAdapterPosition) {
        this.classKey = classKey;
        this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;

        // classValue must be non-null, since getName is called on it; HashMap accepts a null
        // classKey.
        put(this.classKey, this.classValue.getName());

        if (this.parentActivityClass != null) {
            put(STRINGS[0], this.parentActivityClass.getName());
        }

        if (this.pageAdapterPosition != null) {
            put(STRINGS[1], this.pageAdapterPosition);
        }
    }
}
