package com.apptimize;

import android.content.SharedPreferences;

class LongPrefWriter implements SharedPreferencesMigrator {
    final PreferencesStore registry;
    final String key;
    final long value;

    LongPrefWriter(PreferencesStore registry, String key, long value) {
        this.registry = registry;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
