/*
 * Defers a reflective method call. When asked for its value, it logs the method under a fixed tag
 * and passes the receiver, the method, a precomputed result and the arguments to
 * RuntimeChecks.invokeHook, returning whatever that call yields.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvocationValue extends ValueSupplier {
    final Method method;
    final Object thisObj;
    /**
     * Not read by this class itself; it is passed to invokeHook together with the method.
     */
    final Object result;
    final Object[] args;

    private static final String tag = decode("");

    MethodInvocationValue(Method method, Object thisObj, Object result, Object[] args) {
        this.method = method;
        this.thisObj = thisObj;
        this.result = result;
        this.args = args;
    }

    @Override public Object getValue() {
        DebugLog.logCall(tag, method);
        return RuntimeChecks.invokeHook(thisObj, method, result, args);
    }

    // Reverses the XOR obfuscation of the tag
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
