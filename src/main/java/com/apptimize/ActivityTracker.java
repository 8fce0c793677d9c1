/*
 * Reacts only to resume and pause; the other lifecycle events are ignored. A pause goes straight
 * to the monitor.
 */
package com.apptimize;

import android.app.Activity;

/**
 * ActivityRegistry's lifecycle listener: keeps the ActivityMonitor's resumed Activity and applies the
 * visual changes to each Activity that resumes.
 */
class ActivityTracker implements ActivityLifecycleListener {
    final ActivityRegistry owner;

    ActivityTracker(ActivityRegistry owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The monitor records the resumed Activity before refresh posts the hook, so the hook is
        // queued only after the new Activity is known.
        owner.monitor.onActivityResumed(activity);
        owner.refresh();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.monitor.onActivityPaused(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
