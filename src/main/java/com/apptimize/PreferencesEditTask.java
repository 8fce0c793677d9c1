/*
 * Opens the store's preferences and hands them, together with one editor, to the migrator, then
 * commits. PreferencesStore runs it inside runLocked, under its storage lock.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lets a migrator read the SDK's preferences and write to them, then commits what it wrote.
 */
final class PreferencesEditTask extends PollTask {
    final PreferencesStore store;
    final Context context;
    final SharedPreferencesMigrator migrator;

    PreferencesEditTask(PreferencesStore store, Context context, SharedPreferencesMigrator migrator) {
        this.store = store;
        this.context = context;
        this.migrator = migrator;
    }

    @Override
    public void run() {
        final SharedPreferences prefs = store.getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        migrator.migrate(prefs, editor);
        // commit writes synchronously, so the write finishes while the lock is still held; if the
        // migrator throws, commit is never reached and its edits are not saved.
        editor.commit();
    }
}
