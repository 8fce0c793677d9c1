/*
 * Mirrors Application.ActivityLifecycleCallbacks without the Bundle arguments;
 * ActivityLifecycleSource calls these for every registered listener, and ActivityTracker
 * implements them.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Receives the Activity lifecycle events that an ActivityLifecycleSource forwards.
 */
interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivityStopped(Activity activity);
}
