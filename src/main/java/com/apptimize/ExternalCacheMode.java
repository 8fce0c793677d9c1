/*
 * A process-wide static switch, false until set; the class has no instances.
 */
package com.apptimize;

/**
 * Whether the cache file lives in the shared external directory instead of the app's private one.
 */
final class ExternalCacheMode {
    static boolean active;

    private ExternalCacheMode() {
    }
}
