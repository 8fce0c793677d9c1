/*
 * Pair of ints with low never above high, read from and written back to a two-element JSON array
 * as [low, high]. Outside callers can build one only through fromJsonArray, which checks the
 * length and the order before calling the private constructor.
 */
package com.apptimize;

import org.json.JSONArray;

public class IntRange {
    private final int high;
    private final int low;
    private static final String[] messages;

    /**
     * Accepts [3, 7] and [5, 5]. [7, 3] fails with a message built from messages[1], 7,
     * messages[0] and 3, and an array of any length other than 2 fails with messages[2]. A
     * non-integer element makes getInt throw a JSONException. Every throwable, including the
     * ConditionExceptions raised here, is caught and rethrown unchanged through sneakyThrow.
     */
    public static IntRange fromJsonArray(JSONArray array) {
        try {
            if (array.length() == 2) {
                int low = array.getInt(0);
                int high = array.getInt(1);
                if (low <= high) {
                    return new IntRange(low, high);
                }
                throw new ConditionException(messages[1] + low + messages[0] + high);
            }
            throw new ConditionException(messages[2]);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(this.low);
        jsonArray.put(this.high);
        return jsonArray;
    }

    public int getLow() {
        return this.low;
    }

    public int getHigh() {
        return this.high;
    }

    private IntRange(int low, int high) {
        this.low = low;
        this.high = high;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    // Decodes the obfuscated string constants.
    static {
        // Three passes fill messages at index 0, then 1, then 2, as the step value directs. Each
        // character is XORed with a key chosen by its position modulo 5, and each result is
        // interned.
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        outer:
        while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0 && position < end) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 34;
                                break;
                            case 1:
                                key = 91;
                                break;
                            case 2:
                                key = 9;
                                break;
                            case 3:
                                key = 71;
                                break;
                            default:
                                key = 89;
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
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            messages = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}
