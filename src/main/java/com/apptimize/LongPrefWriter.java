/*
 * Migration step that puts one fixed long under its key into the new preferences editor and does
 * not read the old preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPrefWriter implements SharedPreferencesMigrator {
    final PreferencesStore store;
    final String key;
    final long value;

    LongPrefWriter(PreferencesStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        // Only stages the value; this method never calls apply or commit on the editor.
        editor.putLong(key, value);
    }
}
