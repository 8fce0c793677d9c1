/*
 * Adapts a task to the activity-callback interface: when called with an activity, it checks the
 * main thread and runs the task, without using the activity itself.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs a task as an ActivityLifecycleCallback, on the UI thread of the resumed Activity.
 */
class DispatchTask extends ActivityLifecycleCallback {
    private final ActivityMonitor monitor;
    private final PollTask task;

    DispatchTask(ActivityMonitor monitor, PollTask task) {
        this.monitor = monitor;
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        monitor.assertMainThread();
        task.run();
    }
}
