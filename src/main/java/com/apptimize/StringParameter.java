/*
 * A targeting operand that names one session value by its key. getValue looks the key up in the
 * session's value map on every call. writeJson stores the key in an entity's JSON under a constant
 * name. onMissingValue logs a verbose message built around the key. The constants come from
 * STRINGS, which the static block fills once.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StringParameter extends Operand {
    private String key;
    private static final String[] STRINGS;

    // Decodes the string constants of this class.
    static {
        // Three slots, filled in order: the first pass (next is -1) takes the default branch and
        // fills slot 0, then case 0 fills slot 1, then case 1 fills slot 2 and publishes the
        // array.
        String[] strings = new String[3];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0 && pos < end) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // Each character is XORed in place with one of five fixed keys, picked by
                        // its position mod 5.
                        switch (pos % 5) {
                            case 0:
                                key = 11;
                                break;
                            case 1:
                                key = 87;
                                break;
                            case 2:
                                key = 15;
                                break;
                            case 3:
                                key = 36;
                                break;
                            default:
                                key = 2;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    // The finished text is interned, and the switch on current picks which slot
                    // gets it and what the next pass decodes.
                    String value = new String(buffer).intern();
                    int at = end;
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            STRINGS = strings;
                            break decode;
                        default:
                            target[index] = value;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    public StringParameter(String key) {
        // No value is fixed at build time; getValue reads it from the session each time.
        super(null);
        this.key = key;
    }

    @Override
    public Object getValue(SessionState context) {
        return context.getValues().get(key);
    }

    @Override
    public void writeJson(JSONObject entity) throws JSONException {
        // Only the key is written; the value is looked up again when the operand is evaluated.
        entity.put(STRINGS[2], key);
    }

    @Override
    public void onMissingValue() {
        // The message is STRINGS[1], then the key, then STRINGS[0], logged under
        // TargetingCondition's tag.
        Logger.verboseAlways(TargetingCondition.TAG, STRINGS[1] + key + STRINGS[0]);
    }
}
