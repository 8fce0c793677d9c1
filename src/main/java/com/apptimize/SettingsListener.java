package com.apptimize;

/**
 * Gives the settings manager the content it resolves updates against.
 */
interface SettingsListener {
    ContentStore getContentStore();
}
