package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lets a migrator read the SDK's preferences and write to them, then commits what it wrote.
 */
final class PreferencesEditTask extends PollTask {
    final PreferencesStore registry;
    final Context context;
    final SharedPreferencesMigrator migrator;

    PreferencesEditTask(PreferencesStore registry, Context context, SharedPreferencesMigrator migrator) {
        this.registry = registry;
        this.context = context;
        this.migrator = migrator;
    }

    @Override
    public void run() {
        final SharedPreferences prefs = registry.getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        migrator.migrate(prefs, editor);
        editor.commit();
    }
}
