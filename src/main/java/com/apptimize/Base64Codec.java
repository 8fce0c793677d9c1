/*
 * Builds the standard and URL-safe alphabets and their 128-entry decode tables when the class
 * loads. It converts one block at a time: encode packs up to three bytes into four symbols with
 * '=' padding, and decode turns four symbols back into one to three bytes. The String and byte[]
 * overloads instead hand whole values to android.util.Base64 and take no options.
 */
package com.apptimize;

/**
 * Base64 codec: whole values through android.util.Base64, and the block steps that Base64OutputStream works with.
 * Options: 16 selects the URL-safe alphabet.
 */
final class Base64Codec {
    private static final int URL_SAFE = 16;
    static final byte WHITE_SPACE = -5;
    private static final byte EQUALS_SIGN = -1;
    private static final byte INVALID = -9;
    private static final byte PAD = '=';

    private static final byte[] STANDARD_ALPHABET = alphabet('+', '/');
    private static final byte[] URL_SAFE_ALPHABET = alphabet('-', '_');
    private static final byte[] STANDARD_DECODABET = decodabet(STANDARD_ALPHABET);
    private static final byte[] URL_SAFE_DECODABET = decodabet(URL_SAFE_ALPHABET);

    private Base64Codec() {
    }

    /**
     * Index order is A–Z, then a–z, then 0–9, with the two given symbols at 62 and 63.
     */
    private static byte[] alphabet(char c62, char c63) {
        final byte[] result = new byte[64];
        for (int i = 0; i < 26; i++) {
            result[i] = (byte) ('A' + i);
            result[26 + i] = (byte) ('a' + i);
        }
        for (int i = 0; i < 10; i++) {
            result[52 + i] = (byte) ('0' + i);
        }
        result[62] = (byte) c62;
        result[63] = (byte) c63;
        return result;
    }

    private static byte[] decodabet(byte[] alphabet) {
        final byte[] result = new byte[128];
        // Every entry not set below stays INVALID.
        java.util.Arrays.fill(result, INVALID);
        for (int i = 0; i < alphabet.length; i++) {
            // Indexed by ASCII code; every alphabet byte is below 128, so it fits the table.
            result[alphabet[i]] = (byte) i;
        }
        result[' '] = WHITE_SPACE;
        result['\t'] = WHITE_SPACE;
        result['\n'] = WHITE_SPACE;
        result['\r'] = WHITE_SPACE;
        result[PAD] = EQUALS_SIGN;
        return result;
    }

    /** The decoding table for the options: a value per ASCII char, -5 for white space, -1 for '=', -9 if invalid. */
    static byte[] getDecodabet(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_DECODABET : STANDARD_DECODABET;
    }

    /** Encodes the first numSigBytes (1 to 3) of source into the four bytes of b4, and returns b4. */
    static byte[] encode(byte[] b4, byte[] source, int numSigBytes, int options) {
        final byte[] alphabet = (options & URL_SAFE) != 0 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
        // Packs the bytes big-endian into 24 bits, with missing bytes as zero; for example, 'M'
        // (0x4D) alone gives 0x4D0000, symbols 19 and 16, and so "TQ==".
        final int bits = (numSigBytes > 0 ? (source[0] & 0xff) << 16 : 0)
                | (numSigBytes > 1 ? (source[1] & 0xff) << 8 : 0)
                | (numSigBytes > 2 ? (source[2] & 0xff) : 0);
        b4[0] = alphabet[(bits >>> 18) & 0x3f];
        b4[1] = alphabet[(bits >>> 12) & 0x3f];
        // One significant byte pads the last two symbols; two bytes pad only the last one.
        b4[2] = numSigBytes > 1 ? alphabet[(bits >>> 6) & 0x3f] : PAD;
        b4[3] = numSigBytes > 2 ? alphabet[bits & 0x3f] : PAD;
        return b4;
    }

    /** Decodes four bytes of source into dest and returns how many bytes (1 to 3) it wrote. */
    static int decode(byte[] source, int srcOffset, byte[] dest, int destOffset, int options) {
        final byte[] decodabet = getDecodabet(options);
        final int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            // Masking with 0x7f keeps the index inside the 128-entry table, so a byte of 128 or
            // more is read as the entry for its low seven bits.
            final byte value = decodabet[source[srcOffset + i] & 0x7f];
            // '=' is accepted only at positions 2 and 3; white space (-5) is rejected here along
            // with invalid symbols.
            if (value < 0 && !(value == EQUALS_SIGN && i >= 2)) {
                throw new IllegalArgumentException(String.valueOf((char) source[srcOffset + i]));
            }
            values[i] = value;
        }
        // Worked example for "TQ==": the values 19, 16, -1, -1 give 0x4C0000 | 0x10000 = 0x4D0000,
        // so only 0x4D is written and the method returns 1.
        final int bits = (values[0] << 18) | (values[1] << 12)
                | (values[2] < 0 ? 0 : values[2] << 6) | (values[3] < 0 ? 0 : values[3]);
        dest[destOffset] = (byte) (bits >> 16);
        // dest needs room for up to three bytes starting at destOffset; a padded third symbol
        // stops after one byte.
        if (values[2] < 0) {
            return 1;
        }
        dest[destOffset + 1] = (byte) (bits >> 8);
        if (values[3] < 0) {
            return 2;
        }
        dest[destOffset + 2] = (byte) bits;
        return 3;
    }

    static String encode(byte[] data) {
        // NO_WRAP yields a single line with no inserted newlines.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    static byte[] decode(String data) {
        // android.util.Base64 throws IllegalArgumentException for malformed input.
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
