/*
 * Static boolean switches, all false by default because Java zero-initialises static fields.
 */
package com.apptimize;

/**
 * Build-time switches of the SDK; all off in a release build.
 */
final class BuildFlags {
    static boolean debug;
    static boolean debugLogging;
    static boolean enabled;
    static boolean traceOverrides;
    static boolean controlFlag;

    private BuildFlags() {
    }
}
