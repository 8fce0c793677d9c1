/*
 * Posted to an Activity's UI thread by ActivityMonitor; run passes the Activity captured at
 * construction back to ActivityMonitor.callProcessActivity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs ActivityMonitor's waiting callbacks on the Activity's UI thread.
 */
class ActivityRunnable implements Runnable {
    private final ActivityMonitor monitor;
    private final Activity activity;

    ActivityRunnable(ActivityMonitor monitor, Activity activity) {
        this.monitor = monitor;
        this.activity = activity;
    }

    @Override
    public void run() {
        ActivityMonitor.callProcessActivity(monitor, activity);
    }
}
