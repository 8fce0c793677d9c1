/*
 * Passes each activity given to onActivity to ActivityRegistry.callAttach, along with the
 * tracker's owner.
 */
package com.apptimize;

import android.app.Activity;

class ActivityHook extends ActivityLifecycleCallback {

    final ActivityTracker tracker;


    ActivityHook(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityRegistry.callAttach(tracker.owner, activity);
    }

}
