/*
 * Subclasses implement onActivity; getName returns a tag fixed at construction by
 * MethodTracer.callerTag(this).
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work that ActivityMonitor runs on the UI thread against the resumed Activity.
 */
abstract class ActivityLifecycleCallback {
    private final String name = MethodTracer.callerTag(this);

    public abstract void onActivity(Activity activity);

    public String getName() {
        return name;
    }
}
