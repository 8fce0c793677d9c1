/*
 * Holds a payload's ordered hashing conditions, its any/all targeting rules and its child actions,
 * reads and writes them as JSON, and turns an identifier or value into a stable bucket number.
 * fromJson parses each part in turn, and the private constructor freezes the lists. toJson writes
 * the lists only when non-empty and lets the rule groups write their own keys. computeBucket has
 * updateDigest hash each condition's input with a scratch digest, folds those hashes into a main
 * digest, and keeps 30 bits of the result. As a ConfigNode it exposes its actions as children and
 * hands itself to a matcher.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadConfig implements ConfigSource, ConfigNode {

    /**
     * By index, these supply the JSON keys, log messages, digest algorithm names and charset names
     * used below.
     */
    private static final String[] STRINGS = decodeAll(
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "");

    private static final String TAG = PayloadConfig.class.getSimpleName();

    /**
     * Their order decides the bucket, since each condition feeds the main digest in turn.
     */
    private final List<Condition> rules;
    private final AnyRules anyRules;
    private final AllRules allRules;
    private final List<Action> actions;

    private PayloadConfig(final List<Condition> rules, final AnyRules anyRules, final AllRules allRules ,final List<Action> actions) {
        // Wrapped as read-only views; fromJson passes freshly built lists, so no other code holds
        // them.
        this.rules = Collections.unmodifiableList(rules);
        this.anyRules = anyRules;
        this.allRules = allRules;
        this.actions = Collections.unmodifiableList(actions);
    }

    private static String[] decodeAll(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    // Reverses the XOR masking applied to the stored string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 99;
            case 1:
                return 50;
            case 2:
                return 35;
            case 3:
                return 9;
            default:
                return 84;
        }
    }

    public static PayloadConfig fromJson(JSONObject json, SessionState sessionState) throws JSONException {
        List<Condition> rules = new ArrayList<>();
        // optJSONArray returns null for a missing or non-array value, which leaves the rule list
        // empty.
        JSONArray jsonRules = json.optJSONArray(STRINGS[20]);
        if (jsonRules != null) {
            int i = 0;
            do {
                if (i == jsonRules.length()) {
                    break;
                }
                // Conditions keep the array's order, which computeBucket relies on when hashing.
                rules.add(Condition.fromJson(jsonRules.getJSONObject(i)));
                i = i + 1;
            } while (!StringUtil.controlFlag);
        }
        // The any and all rule groups read from the same top-level object, each taking the session
        // state.
        AnyRules anyRules = AnyRules.fromJson(json, sessionState);
        AllRules allRules = AllRules.fromJson(json, sessionState);
        List<Action> actions = new ArrayList<>();
        JSONArray jsonActions = json.optJSONArray(STRINGS[19]);
        if (jsonActions != null) {
            int i = 0;
            do {
                if (i == jsonActions.length()) {
                    break;
                }
                // Actions also receive the session state, as the rule groups do.
                actions.add(Action.fromJson(jsonActions.getJSONObject(i), sessionState));
                i = i + 1;
            } while (!StringUtil.controlFlag);
        }
        return new PayloadConfig(rules, anyRules, allRules, actions);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // An empty list is left out of the output entirely, rather than written as an empty array.
        if (!rules.isEmpty()) {
            JSONArray jsonRules = new JSONArray();
            for (Condition rule : rules) {
                jsonRules.put(rule.toJson());
                if (StringUtil.controlFlag) {
                    break;
                }
            }
            json.put(STRINGS[18], jsonRules);
        }
        // Each rule group adds its own keys to the same object.
        anyRules.writeJson(json);
        allRules.writeJson(json);
        if (!actions.isEmpty()) {
            JSONArray jsonActions = new JSONArray();
            for (Action action : actions) {
                jsonActions.put(action.toJson());
                if (StringUtil.controlFlag) {
                    break;
                }
            }
            json.put(STRINGS[17], jsonActions);
        }
        return json;
    }

    /**
     * Computes a bucket in the range [0, 2^30) by hashing the given value, or the hex-encoded
     * identifier when no value is given, together with the conditions of this payload config.
     * Returns null if the bucket could not be computed.
     */
    public Integer computeBucket(String identifier, String value) {
        // With no conditions there is nothing to hash, so null is returned instead of a bucket.
        if (rules.isEmpty()) {
            Logger.debugAlways(TAG, STRINGS[6]);
            return null;
        }
        try {
            byte[] mainComputedIdBytes;
            String dimensionValue;

            // getInstance throws NoSuchAlgorithmException if the named algorithm is unavailable;
            // the handler below then returns null.
            final MessageDigest mainDigest = MessageDigest.getInstance(STRINGS[10]);

            if (value == null) {
                // With no value, the identifier is parsed as hex, and its bytes are what every
                // bytes condition hashes.
                dimensionValue = updateDigest(identifier, hexToBytes(identifier), mainDigest);
            }
            else {
                // With a value, the value's encoded bytes feed the bytes conditions instead, and
                // the STRINGS[11] label goes into the logged string in place of the identifier.
                dimensionValue = updateDigest(STRINGS[11], value.getBytes(STRINGS[5]), mainDigest);

                if (StringUtil.controlFlag) {
                    dimensionValue = updateDigest(identifier, hexToBytes(identifier), mainDigest);
                }
            }

            // digest() completes the hash over every condition's sub-hash, in rule order.
            mainComputedIdBytes = mainDigest.digest();

            // Only the last 4 bytes of the digest are used
            int offset = mainComputedIdBytes.length - 4;
            {
                // Assembles the four bytes big-endian. Masking each byte with 0xff stops sign
                // extension: byte -1 would otherwise set every high bit of r.
                long r = 0L;
                r |= ((long) mainComputedIdBytes[offset + 0]) & 0xff;
                r <<= 8;
                r |= ((long) mainComputedIdBytes[offset + 1]) & 0xff;
                r <<= 8;
                r |= ((long) mainComputedIdBytes[offset + 2]) & 0xff;
                r <<= 8;
                r |= ((long) mainComputedIdBytes[offset + 3]) & 0xff;

                // Keeping the low 30 bits bounds the bucket. Bytes 12 34 56 78 give 0x12345678 =
                // 305419896, while FF FF FF FF give 0x3FFFFFFF = 1073741823.
                int bucket = (int)(r & 0x3FFFFFFF);
                Logger.debugAlways(TAG, STRINGS[8] + dimensionValue + STRINGS[7] + String.valueOf(bucket));
                return bucket;
            }
        } catch (NoSuchAlgorithmException exception) {
            // Each failure is logged and falls through to return null, so callers must handle a
            // null bucket.
            Logger.error(TAG, STRINGS[4], exception);
        } catch (UnsupportedEncodingException exception) {
            Logger.error(TAG, STRINGS[3], exception);
        } catch (IllegalArgumentException exception) {
            // Catches malformed hex from hexToBytes: an odd length or a non-hex character.
            Logger.debugAlways(TAG, STRINGS[2] + exception.getMessage());
        } catch (ValidationException exception) {
            Logger.debugAlways(TAG, STRINGS[9] + exception.getMessage());
        }
        return null;
    }

    /**
     * Feeds a hash of each condition's input into the specified mainDigest and returns
     * the concatenated inputs that were hashed.
     * @throws ValidationException Thrown in the event that a condition has an unsupported type.
     */
    private String updateDigest(String identifier, byte[] identifierBytes, MessageDigest mainDigest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ValidationException {
        String result = "";
        // One scratch digest serves all the conditions. digest() resets it, so each sub-hash
        // covers only that condition's input.
        final MessageDigest computeDigest = MessageDigest.getInstance(STRINGS[16]);

        for (final Condition rule : rules) {
            if (rule instanceof StringCondition) {
                final String conditionInput = ((StringCondition) rule).getValue();
                // A StringCondition hashes its own stored value, whatever the identifier.
                computeDigest.update(conditionInput.getBytes(STRINGS[12]));
                mainDigest.update(computeDigest.digest());
                result += conditionInput;
                result += STRINGS[15];
            } else if (rule instanceof BytesCondition) {
                // A BytesCondition hashes the caller's bytes, so several such conditions each add
                // the same sub-hash.
                computeDigest.update(identifierBytes);
                mainDigest.update(computeDigest.digest());
                result += identifier;
                result += STRINGS[14];
            } else {
                // Any other condition type aborts the whole computation, and computeBucket turns
                // this into a null bucket.
                throw new ValidationException(STRINGS[13] + rule);
            }
        }
        return result;
    }

    private static byte[] hexToBytes(String hex) {
        hex = hex.replace("", "");
        // Require full byte pairs
        final int l = hex.length();
        // An odd count, such as three characters, cannot form whole pairs.
        if (l % 2 != 0) {
            throw new IllegalArgumentException(STRINGS[1] + hex);
        }
        // Parse each pair of hex-characters into corresponding byte-value
        byte[] data = new byte[l / 2];
        int i = 0;
        do {
            if (i >= l) {
                break;
            }
            // Process each character of the byte-character pair
            final int highBits = hexValue(hex.charAt(i));
            // charAt(i + 1) stays in range because l is even and i advances by two.
            final int lowBits = hexValue(hex.charAt(i + 1));
            // Ensure both hex character conversions were successful
            if ((highBits == -1) || (lowBits == -1)) {
                throw new IllegalArgumentException(STRINGS[0] + hex);
            }
            // Determine byte value from bit values
            byte value = (byte)(highBits * 16 + lowBits);
            // Append byte value to output array
            data[i / 2] = value;
            // Continue with the following byte
            i = i + 2;
        } while (!StringUtil.controlFlag);
        // An empty string gives an empty array, so the bytes conditions then hash no input.
        return data;
    }

    private static int hexValue(final char ch) {
        return Character.digit(ch, 16);
    }

    @Override
    public List<TargetingCondition> getAnyConditions() {
        return anyRules.getConditions();
    }

    @Override
    public List<TargetingCondition> getAllConditions() {
        return allRules.getConditions();
    }

    @Override
    public boolean accepts(final ConditionMatcher matcher) {
        // Double dispatch: the matcher decides acceptance once given this config.
        return matcher.accepts(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // Copies the actions into a new read-only list typed as ConfigNode, so callers cannot
        // alter the config's own actions through it.
        return Collections.unmodifiableList(new ArrayList<ConfigNode>(actions));
    }
}
