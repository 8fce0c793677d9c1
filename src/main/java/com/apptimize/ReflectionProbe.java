/*
 * Tries to install a ProbeHandler hook on two methods: one declared on Throwable, whose name comes
 * from RuntimeChecks, and one public Thread method named by a decoded string. The two attempts are
 * independent; if a lookup fails, the error is logged and the second attempt still runs. The three
 * strings are decoded once in the static initializer. Index 0 is the Thread method name, and
 * indexes 1 and 2 are the two error messages.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ReflectionProbe {
    final static String TAG;
    private static final String[] messages;

    static {
        String[] parts = new String[3];
        parts[0] = decode("");
        parts[1] = decode("");
        parts[2] = decode("");
        messages = parts;
        TAG = ReflectionProbe.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Uses its own mask cycle of 98, 10, 52, 82, 121 by index mod 5; for example, index 4 uses
        // mask 121.
        char[] enc = encoded.toCharArray();
        int off = 0;
        while (off < enc.length) {
            int mask;
            switch (off % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 121;
            }
            enc[off] = (char) (enc[off] ^ mask);
            ++off;
        }
        return new String(enc).intern();
    }

    public static void probeReflection() {
        try {
            // getDeclaredMethod finds a method of any visibility declared directly on Throwable,
            // but not an inherited one; it takes no parameter types, so only a no-argument method
            // matches.
            Method throwableMethod = Throwable.class.getDeclaredMethod(RuntimeChecks.throwableMethodName);
            RuntimeChecks.installHook(throwableMethod, new ProbeHandler(null));
        } catch (NoSuchMethodException ex) {
            // Only NoSuchMethodException is caught here, so an unchecked exception from
            // installHook propagates and skips the Thread attempt.
            Logger.error(TAG, messages[1]);
        }

        try {
            // getMethod, unlike the lookup above, finds only public methods but does include
            // inherited ones.
            Method threadMethod = Thread.class.getMethod(messages[0]);
            RuntimeChecks.installHook(threadMethod, new ProbeHandler(null));
        } catch (NoSuchMethodException ex) {
            Logger.error(TAG, messages[2]);
        }
    }
}
