package com.apptimize;

/**
 * The session's storage settings: whether values are written to the SDK's database.
 */
final class SessionStore {
    private boolean enabled = true;

    synchronized boolean isEnabled() {
        return enabled;
    }
}
