package com.apptimize;

import android.content.SharedPreferences;

class ClearTask implements SharedPreferencesMigrator {
    final PreferencesStore registry;

    ClearTask(PreferencesStore registry) {
        this.registry = registry;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
