/*
 * A migration step that writes one fixed boolean under one fixed key into the editor and ignores
 * the old preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements SharedPreferencesMigrator {
    final PreferencesStore store;
    final String key;
    final boolean value;

    BooleanPrefWriter(PreferencesStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        // Only stages the value on the editor; commit or apply is left to whoever owns the editor.
        editor.putBoolean(key, value);
    }
}
