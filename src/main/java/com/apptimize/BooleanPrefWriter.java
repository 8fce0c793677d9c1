package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements SharedPreferencesMigrator {
    final PreferencesStore registry;
    final String key;
    final boolean value;

    BooleanPrefWriter(PreferencesStore registry, String key, boolean value) {
        this.registry = registry;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
