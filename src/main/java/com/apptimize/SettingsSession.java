/*
 * Holds only the manager it was opened on, in a package-visible field.
 */
package com.apptimize;

/**
 * A session opened on the settings manager.
 */
final class SettingsSession {
    final SettingsManager manager;

    SettingsSession(SettingsManager manager) {
        this.manager = manager;
    }
}
