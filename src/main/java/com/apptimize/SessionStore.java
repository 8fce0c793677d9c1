/*
 * One flag, true from construction, read and written under the object's monitor, so a change made
 * on one thread is seen by the next isEnabled on another.
 */
package com.apptimize;

/**
 * The session's storage settings: whether values are written to the SDK's database; not once the process that
 * holds the hub has paused this one.
 */
final class SessionStore {
    private boolean enabled = true;

    synchronized boolean isEnabled() {
        return enabled;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
