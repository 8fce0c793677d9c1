/*
 * Migration step that ignores the old preferences and writes the token under the key held at index
 * 37 of AppUtils.strings.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the token that AppUtils.getStoredUserId reads back.
 */
final class StoreValueAction implements SharedPreferencesMigrator {
    final String token;

    StoreValueAction(String token) {
        this.token = token;
    }

    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.putString(AppUtils.strings[37], token);
    }
}
