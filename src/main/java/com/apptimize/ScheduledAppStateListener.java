/*
 * Wraps another AppStateListener: each callback becomes a PollTask given to the scheduler, which
 * later calls the same method on the wrapped listener.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Tells an AppStateListener through a Scheduler rather than on the caller's thread.
 */
class ScheduledAppStateListener implements AppStateListener {
    private final Scheduler scheduler;
    private final AppStateListener listener;

    ScheduledAppStateListener(Scheduler scheduler, AppStateListener listener) {
        this.scheduler = scheduler;
        this.listener = listener;
    }

    @Override
    public void onBackground() {
        scheduler.schedule(new PollTask() {
            @Override
            public void run() {
                listener.onBackground();
            }
        });
    }

    @Override
    public void onForeground(final Activity activity) {
        // The task keeps the activity reference until it runs, so the listener receives exactly
        // the one passed here.
        scheduler.schedule(new PollTask() {
            @Override
            public void run() {
                listener.onForeground(activity);
            }
        });
    }
}
