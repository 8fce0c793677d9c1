/*
 * Tracks which Activity is resumed through a weak reference and queues callbacks that are handed
 * out only while that Activity stays resumed. onResumed and onPaused move the reference,
 * addCallback enqueues, and nextCallback polls in FIFO order. Every method locks the helper, so
 * lifecycle events and callback draining may come from different threads.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Keeps ActivityMonitor's resumed Activity and the callbacks waiting to run against it.
 */
class ActivityLifecycleHelper {
    private final ActivityMonitor monitor;
    /**
     * Weak so that a resumed Activity is not kept alive by this helper; it starts cleared.
     */
    private WeakReference<Activity> resumed = new WeakReference<Activity>(null);
    private final Queue<ActivityLifecycleCallback> callbacks = new LinkedList<ActivityLifecycleCallback>();

    ActivityLifecycleHelper(ActivityMonitor monitor) {
        this.monitor = monitor;
    }

    synchronized void onResumed(Activity activity) {
        resumed = new WeakReference<Activity>(activity);
    }

    synchronized void onPaused(Activity activity) {
        // Cleared only when the paused Activity is the recorded one, so a late pause of an older
        // Activity cannot wipe a newer resume.
        if (resumed.get() == activity) {
            resumed = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity getActivity() {
        return resumed.get();
    }

    synchronized void addCallback(ActivityLifecycleCallback callback) {
        callbacks.add(callback);
    }

    /** The next waiting callback, or null when none waits or the activity is no longer the resumed one. */
    synchronized ActivityLifecycleCallback nextCallback(Activity activity) {
        if (activity == null || resumed.get() != activity) {
            return null;
        }
        return callbacks.poll();
    }
}
