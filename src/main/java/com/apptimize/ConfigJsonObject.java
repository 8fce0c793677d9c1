/*
 * A JSON object that starts with one entry mapping a decoded key to the host of the holder's outer
 * object, and keeps a reference to that holder. The key is decoded once in the static initializer,
 * which runs before any instance can be built.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigJsonObject extends JSONObject {
    private static final String hostKey;
    final ConfigHolder holder;

    ConfigJsonObject(ConfigHolder holder) throws JSONException {
        super();

        this.holder = holder;
        // Reads the host at construction time, so later changes to it do not show up in this
        // object.
        put(hostKey, holder.outer.host);
    }

    static {
        hostKey = decode("");
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Same scheme as in the other classes but with its own mask cycle of 47, 22, 118, 38, 60;
        // for example, index 3 uses mask 38.
        char[] enc = encoded.toCharArray();
        int off = 0;
        while (off < enc.length) {
            int mask;
            switch (off % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 118;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 60;
            }
            enc[off] = (char) (enc[off] ^ mask);
            ++off;
        }
        return new String(enc).intern();
    }
}
