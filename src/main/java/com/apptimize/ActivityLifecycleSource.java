/*
 * Registers itself with the Application in its constructor and fans each Activity lifecycle event
 * out to every listener added through register. It drops the Bundle arguments that the listener
 * interface does not take. Listeners are called in registration order, on the thread that delivers
 * the event.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the application's Activity lifecycle events and hands them to the registered listeners.
 */
class ActivityLifecycleSource implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write so register can run while an event is being dispatched: each loop iterates a
     * snapshot and never throws ConcurrentModificationException, and a listener added mid-event
     * hears only the next event.
     */
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    ActivityLifecycleSource(Application application) {
        // Events start flowing once this call is made; a listener registered later misses
        // everything before it, including onActivityCreated for Activities already alive.
        application.registerActivityLifecycleCallbacks(this);
    }

    public void register(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    /**
     * outState is not passed on, so no listener can write to the saved state.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
