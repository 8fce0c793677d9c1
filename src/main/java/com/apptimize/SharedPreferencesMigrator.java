package com.apptimize;

import android.content.SharedPreferences;

public interface SharedPreferencesMigrator {
    /**
     * @param publicPreferences preferences to read from
     * @param internalPreferences editor to write to
     */
    public void migrate(SharedPreferences publicPreferences, SharedPreferences.Editor internalPreferences);
}
