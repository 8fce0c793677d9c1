/*
 * Holds one process-wide static flag, enabled, in a class that can't be instantiated.
 */
package com.apptimize;

final class DebugConfig {
    static boolean enabled;

    private DebugConfig() {
    }
}
