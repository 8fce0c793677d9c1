/*
 * Migration step that discards everything: migrate ignores the old preferences and only queues
 * clear() on the editor, which takes effect when the caller commits or applies it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearTask implements SharedPreferencesMigrator {
    final PreferencesStore store;

    ClearTask(PreferencesStore store) {
        this.store = store;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
