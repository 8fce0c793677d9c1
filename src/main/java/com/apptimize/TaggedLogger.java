/*
 * Sends log messages to a MethodProxy sink, tagging each one with a fixed category and the device
 * description from DeviceInfo.
 */
package com.apptimize;

public class TaggedLogger {

    /**
     * Decoded once during class initialization and shared by all instances.
     */
    private static final String CATEGORY = decode("");

    private DeviceInfo deviceInfo;
    private MethodProxy logSink;

    static final String TAG = TaggedLogger.class.getSimpleName();

    TaggedLogger(final DeviceInfo deviceInfo, final MethodProxy logSink) {
        this.deviceInfo = deviceInfo;
        this.logSink = logSink;
    }

    // Reverses the XOR masking applied to the stored string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * The mask repeats every five characters, so index 6 uses the same value as index 1, which is
     * 53.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 63;
            case 1:
                return 53;
            case 2:
                return 18;
            case 3:
                return 81;
            default:
                return 56;
        }
    }

    public void log(String message, final Object...args) {
        // describe() runs on every call, so each entry carries the device description current at
        // that moment.
        logSink.log(CATEGORY, deviceInfo.describe(), message, args);
    }
}
