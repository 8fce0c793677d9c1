/*
 * Migration step that writes one fixed string under its key into the editor, without reading the
 * old preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements SharedPreferencesMigrator {
    final PreferencesStore store;
    final String key;
    final String value;

    StringPrefWriter(PreferencesStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
