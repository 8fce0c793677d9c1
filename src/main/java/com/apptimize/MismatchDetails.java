/*
 * A map filled once in its constructor with the key, the call name, the arguments rendered by
 * Arrays.toString, and the expected and actual checksums; the hub is kept alongside.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Details of a VALUE_MISMATCH: another process computed a different state checksum for the same call.
 */
final class MismatchDetails extends HashMap<String, Object> {
    final ProcessMessengerHub hub;

    MismatchDetails(ProcessMessengerHub hub, String key, String name, Object[] args, long expected, long actual) {
        this.hub = hub;
        // the keys are hidden names, blank like the package's others
        put("", key);
        put("", name);
        put("", Arrays.toString(args));
        put("", expected);
        put("", actual);
    }
}
