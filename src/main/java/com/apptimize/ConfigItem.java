/*
 * Holds one configuration entry built from JSON: a key string, a Setting and a SourceInfo, and
 * none of the three may be null. fromJson reads the three fields under keys from the STRINGS
 * table, hands the nested objects to SourceInfo.fromJson and Setting.fromJson, and then passes the
 * results to the constructor, which checks for nulls.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigItem {
    public final String key;
    public final Setting settings;
    public final SourceInfo source;
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Each character is XORed with one of five fixed constants chosen by index mod 5, so index
        // 7 uses the third constant. Applying the same pass twice gives back the input, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public ConfigItem(final String key, final Setting settings, final SourceInfo source) {
        super();
        this.key = key;
        this.settings = settings;
        this.source = source;
        // The fields are assigned before the null check, so a null argument still throws
        // NullPointerException and the partly built object never reaches the caller.
        if (key == null || settings == null || source == null) {
            throw new NullPointerException();
        }
    }

    public static ConfigItem fromJson(final JSONObject jo) throws JSONException {
        // A missing key or a value of the wrong type makes getString or getJSONObject throw
        // JSONException, which propagates to the caller.
        final String key = jo.getString(ConfigItem.STRINGS[2]);
        final JSONObject sourceJo = jo.getJSONObject(ConfigItem.STRINGS[1]);
        final SourceInfo source = SourceInfo.fromJson(sourceJo);
        final JSONObject viewJo = jo.getJSONObject(ConfigItem.STRINGS[0]);
        final Setting settings = Setting.fromJson(viewJo, null);
        return new ConfigItem(key, settings, source);
    }
}
