/*
 * HashMap that describes a view by its class and, optionally, its position. The constructor puts
 * the class name, normalized by ClassNameUtils, under viewClassKey, and puts the index under a key
 * the caller chooses. The arguments are also kept in final fields.
 */
package com.apptimize;

import java.util.HashMap;

final class ViewInfoMap extends HashMap<String, Object> {
    final Integer index;
    final String indexKey;
    final Class viewClass;
    private static final String viewClassKey;

    // Decodes the obfuscated string constant.
    static {
        // Single-string form of the same routine: each character is XORed with a key chosen by
        // position modulo 5, and the result is interned into viewClassKey.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        int end = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = position;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 1;
                            break;
                        case 1:
                            key = 66;
                            break;
                        case 2:
                            key = 94;
                            break;
                        case 3:
                            key = 47;
                            break;
                        default:
                            key = 94;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    position++;
                    if (end != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                state = 1;
                continue;
            }
            if (end <= position) {
                String value = new String(buffer).intern();
                viewClassKey = value;
                break;
            }
            state = 0;
        }
    }

    /**
     * A null index leaves a one-entry map holding only the class name. If indexKey equals
     * viewClassKey, the index replaces the class name, because put overwrites.
     */
    ViewInfoMap(Class viewClass, Integer index, String indexKey) {
        this.viewClass = viewClass;
        this.index = index;
        this.indexKey = indexKey;
        put(viewClassKey, ClassNameUtils.normalize(viewClass.getName()));
        if (index != null) {
            put(indexKey, index);
        }
    }
}
