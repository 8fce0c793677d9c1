/*
 * Returns the core's device id, or null before a core exists. The core is read once, so the check
 * and the call see the same reference.
 */
package com.apptimize;

/**
 * The id this device reports to the server, once setup has built the core.
 */
final class Telemetry {
    private Telemetry() {
    }

    static String getDeviceId() {
        final ApptimizeCore core = Apptimize.core;
        return core == null ? null : core.getDeviceId();
    }
}
