/*
 * onForeground receives the Activity that brought the app forward; onBackground takes no argument.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Told when the app comes to the foreground or goes to the background.
 */
interface AppStateListener {
    void onBackground();

    void onForeground(Activity activity);
}
