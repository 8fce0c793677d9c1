/*
 * Runs one ActivityLifecycleCallback for its Activity after the monitor's checkActivity. When a
 * MethodTracer is current, the call is wrapped in a traced event.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs one waiting ActivityLifecycleCallback against the Activity it was taken for.
 */
class CallbackTask extends PollTask {
    private final ActivityMonitor monitor;
    private final ActivityLifecycleCallback callback;
    private final Activity activity;

    CallbackTask(ActivityMonitor monitor, ActivityLifecycleCallback callback, Activity activity) {
        this.monitor = monitor;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs outside the try, so if checkActivity throws, neither tracing nor the callback
        // starts.
        monitor.checkActivity(activity);
        try {
            if (MethodTracer.current != null) {
                MethodTracer.current.traceEvent(callback);
            }
            callback.onActivity(activity);
        } finally {
            if (MethodTracer.current != null) {
                MethodTracer.current.exit();
            }
        }
    }
}
