package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements SharedPreferencesMigrator {
    final ServiceRegistry registry;
    final String key;
    final boolean value;

    BooleanPrefWriter(ServiceRegistry registry, String key, boolean value) {
        this.registry = registry;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
