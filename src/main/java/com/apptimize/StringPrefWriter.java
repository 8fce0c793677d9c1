package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements SharedPreferencesMigrator {
    final PreferencesStore registry;
    final String key;
    final String value;

    StringPrefWriter(PreferencesStore registry, String key, String value) {
        this.registry = registry;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
